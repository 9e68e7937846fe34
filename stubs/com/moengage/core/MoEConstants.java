// Stand-in for the MoEngage SDK's MoEConstants: the constants its modules share.
package com.moengage.core;

public class MoEConstants {

    /**
     * The registered_by of a push token that the SDK fetched itself.
     */
    public static final String ATTRIBUTE_TOKEN_REGISTERED_MOE = "MoE";
}
