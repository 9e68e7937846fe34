/*
 * Container description layered on a BaseModel: an id, an optional name, the ids of its widgets
 * and an optional layout. The shorter constructors fill the missing fields with null, so the name,
 * widget ids and layout may each be null.
 */
package com.moengage.inapp.model;

import com.moengage.core.model.BaseModel;

import java.util.List;

public class InAppContainerPayload extends BaseModel {
    public final String containerId;
    public final InAppLayout layout;
    public final String containerName;
    public final List<String> widgetIds;

    public InAppContainerPayload(BaseModel base, String containerId) {
        this(base, containerId, null, null, null);
    }

    public InAppContainerPayload(BaseModel base, String containerId, String containerName, List<String> widgetIds) {
        this(base, containerId, containerName, widgetIds, null);
    }

    public InAppContainerPayload(BaseModel base, String containerId, String containerName, List<String> widgetIds,
                                 InAppLayout layout) {
        super(base);
        this.containerId = containerId;
        this.layout = layout;
        this.containerName = containerName;
        this.widgetIds = widgetIds;
    }
}
