// Stand-in for the MoEngage SDK's InAppNavigationAction: an action that opens a screen or link.
package com.moengage.inapp.model.actions;

public class InAppNavigationAction extends InAppAction {
}
