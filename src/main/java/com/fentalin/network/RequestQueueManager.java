/*
 * Holds one process-wide Volley request queue behind a synchronized, lazily created singleton. The
 * constructor creates the queue right away through getRequestQueue, which builds it from the
 * application context.
 */
package com.fentalin.network;

import android.content.Context;
import android.util.LruCache;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueueManager {

    private static volatile RequestQueueManager instance;
    private RequestQueue requestQueue;
    private Context context;

    private RequestQueueManager(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
        // Image loader backed by the shared request queue
        ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
            {
                new LruCache<>(20);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }
        };
        new ImageLoader(requestQueue, imageCache);
    }

    /**
     * Only the first call's context is stored. Later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Using the application context ties the queue to the application's lifetime, not to
            // the caller's activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
