// Stand-in for the MoEngage SDK's InAppContainer: an in-app's container and the widgets in it, in order.
package com.moengage.inapp.model;

import java.util.List;

public class InAppContainer extends InAppElement {

    public final List<InAppWidget> widgets;

    public InAppContainer(int id, List<InAppWidget> widgets) {
        super(id);
        this.widgets = widgets;
    }
}
