/*
 * Immutable background spec pairing a colour with a content string. toString renders it as a
 * JSON-like object, quoting content and inserting the colour through its own toString.
 */
package com.moengage.inapp.model;

public class InAppBackground {
    public final InAppColor color;
    public final String content;

    public InAppBackground(InAppColor color, String content) {
        this.color = color;
        this.content = content;
    }

    @Override
    public String toString() {
        return "{" +
                "\"Background\":{" +
                "\"color\":" + color +
                ", \"content\":\"" + content + '\"' +
                "}}";
    }
}
