/*
 * Renderable element with an id inherited from InAppElement, a view type, a content-and-style
 * component and a list of actions.
 */
package com.moengage.inapp.model;

import com.moengage.inapp.model.enums.InAppViewType;
import com.moengage.inapp.model.actions.InAppAction;

import java.util.List;

public class InAppWidget extends InAppElement {

    public final InAppViewType viewType;

    public final InAppComponent component;

    public final List<InAppAction> actions;

    public InAppWidget(int id, InAppViewType viewType, InAppComponent component, List<InAppAction> actions) {
        super(id);
        this.viewType = viewType;
        this.component = component;
        this.actions = actions;
    }

    /**
     * Compares view type, component and actions but not the inherited id, so widgets that differ
     * only by id count as equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        InAppWidget that = (InAppWidget) o;

        if (viewType != that.viewType)
            return false;

        if (!component.equals(that.component))
            return false;

        // A null action list equals only another null list. List equality also depends on order,
        // so the same actions in a different order do not match.
        return actions != null ? actions.equals(that.actions) : that.actions == null;

    }

    @Override
    public String toString() {
        return "InAppWidget{" +
                "viewType=" + viewType +
                ", component=" + component +
                ", actions=" + actions +
                ", id=" + id +
                '}';
    }
}
