// Stand-in for the MoEngage SDK's InAppElement: a part of an in-app's layout, by id.
package com.moengage.inapp.model;

public class InAppElement {

    public final int id;

    public InAppElement(int id) {
        this.id = id;
    }
}
