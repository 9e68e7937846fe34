/*
 * Holds one shared boxed false constant.
 */
package com.fentalin;

public final class BooleanConstants {
    public static final Boolean falseValue = false;
}
