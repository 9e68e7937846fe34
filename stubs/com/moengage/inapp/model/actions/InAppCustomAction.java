// Stand-in for the MoEngage SDK's InAppCustomAction: an action the app handles itself.
package com.moengage.inapp.model.actions;

public class InAppCustomAction extends InAppAction {
}
