// Stand-in for the MoEngage SDK's InAppDataManager: the in-app repository (store, API, sync listener) of the application.
package com.moengage.inapp;

import android.content.Context;

import com.moengage.core.SdkConfig;
import com.moengage.inapp.repository.CampaignSyncListener;
import com.moengage.inapp.repository.InAppLocalStore;
import com.moengage.inapp.repository.InAppRepository;
import com.moengage.inapp.repository.network.ApiGateway;

public class InAppDataManager {

    private static InAppDataManager instance;

    private Context applicationContext;
    private InAppRepository repository;

    public static synchronized InAppDataManager getInstance() {
        if (instance == null) {
            instance = new InAppDataManager();
        }
        return instance;
    }

    /**
     * One repository for the application the context belongs to.
     */
    public synchronized InAppRepository getRepository(Context context) {
        Context appContext = context.getApplicationContext();
        if (repository == null || applicationContext != appContext) {
            applicationContext = appContext;
            repository = new InAppRepository(new InAppLocalStore(appContext, SdkConfig.getInstance()),
                    new ApiGateway(), new CampaignSyncListener());
        }
        return repository;
    }
}
