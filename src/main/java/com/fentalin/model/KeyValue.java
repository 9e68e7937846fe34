/*
 * Holds a string key and value, set once by the constructor and read by getters.
 */
package com.fentalin.model;

public class KeyValue {
    String key;
    String value;

    public KeyValue(String namespace, String key, String value){
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
