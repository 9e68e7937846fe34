// Stand-in for the MoEngage SDK's ComplianceType: the kind of request behind ComplianceHelper.clearData().
package com.moengage.core.internal.type;

/**
 * GDPR is the type the tree names; OTHER stands for every other request.
 */
public enum ComplianceType {
    GDPR,
    OTHER
}
