/*
 * Immutable pairing of a content string with its InAppComponentStyle, the unit an InAppWidget
 * holds. toString quotes the content and hands the style to its own toString.
 */
package com.moengage.inapp.model;

import com.moengage.inapp.model.style.InAppComponentStyle;

public class InAppComponent {
    public final String content;

    public final InAppComponentStyle style;

    public InAppComponent(String content, InAppComponentStyle style) {
        this.content = content;
        this.style = style;
    }

    @Override
    public String toString() {
        return "InAppComponent{" +
                "content='" + content + '\'' +
                ", style=" + style +
                '}';
    }
}
