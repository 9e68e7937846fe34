// Stand-in for the MoEngage SDK's InAppComponentStyle: a widget's style (the stand-in draws plain views).
package com.moengage.inapp.model.style;

public class InAppComponentStyle {
}
