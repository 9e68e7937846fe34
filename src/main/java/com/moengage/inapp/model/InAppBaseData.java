/*
 * Thin BaseModel subclass whose only constructor passes an existing base model to the superclass.
 */
package com.moengage.inapp.model;

import com.moengage.core.model.BaseModel;

public class InAppBaseData extends BaseModel {

    public InAppBaseData(BaseModel base) {
        super(base);
    }
}
