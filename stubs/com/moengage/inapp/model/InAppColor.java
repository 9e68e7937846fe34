// Stand-in for the MoEngage SDK's InAppColor: the type of a background's color (the stand-in's payloads carry none).
package com.moengage.inapp.model;

public class InAppColor {
}
