package com.fentalin.network;

import android.content.Context;
import android.util.LruCache;

import e.a.a.o;
import e.a.a.x.k;
import e.a.a.x.r;

public class RequestQueueManager {

    private static volatile RequestQueueManager instance;
    private o requestQueue;
    private Context context;

    private RequestQueueManager(Context context) {
        this.context = context;
        // context must be assigned first, because getRequestQueue reads it.
        requestQueue = getRequestQueue();
        // Image loader backed by the shared request queue
        k.a imageCache = new k.a() {
            {
                new LruCache<>(20);
            }
        };
        new k(requestQueue, imageCache);
    }

    /**
     * Synchronized so only one instance is created. The first caller's context is kept, and later
     * contexts are ignored.
     */
    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public o getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, not the one passed in.
            requestQueue = r.a(context.getApplicationContext());
        }
        return requestQueue;
    }
}
