/*
 * Holds one runtime permission with its last known grant state and a status string, which
 * PermissionManager sets to empty, denied, neveraskDenied or granted.
 */
package com.fentalin.services;

class PermissionItem 
{
    private String permission, status;
    private boolean granted;

    public PermissionItem(int requestCode, String status, String permission, boolean granted) 
    {
        this.status = status;
        this.permission = permission;
        this.granted = granted;
    }

    public boolean isGranted() 
    {
        return granted;
    }

    public String getPermission() 
    {
        return permission;
    }

    public String getStatus() { return status; }

    public void setGranted(boolean isGranted)
    {
        this.granted = isGranted;
    }

    public void setStatus(String status) { this.status = status; }
}
