/*
 * Result record with a success flag, a message and details, all public and mutable.
 */
package com.fentalin.model;

public class StatusResult {
    public boolean success;
    public String message;
    public String details;
    public StatusResult(boolean status, String message, String details){
        this.success = status;
        this.message = message;
        this.details = details;
    }
}
