/*
 * Holds a notice's title, message, link, image, version number and tags. The constructor sets them
 * once and getters read them. The version field takes appVersionNumber. Tags keeps the given list
 * reference without copying, so a null list stays null.
 */
package com.fentalin.model;

import java.util.List;

public class AppNotice{
    String title;
    String message;
    String link;
    String image;
    int version;
    private List<String> tags = null;

    public AppNotice(String title, String message, String image, boolean showDialog, String dialogType, String link, String appVersion, String appPackage, int appVersionNumber, List<String> tags){
        this.title = title;
        this.message = message;
        this.image = image;
        this.link = link;
        this.version = appVersionNumber;
        this.tags = tags;
    }

    public String getTitle(){ return title; }
    public int getVersion(){ return version; }
    public String getMessage(){ return message; }
    public String getLink(){ return link; }
    public String getImage() { return image; }
    public List<String> getTags(){ return tags; }
}
