// Stand-in for the MoEngage SDK's InAppAction: an action a widget runs (the stand-in's payloads carry none).
package com.moengage.inapp.model.actions;

public abstract class InAppAction {
}
