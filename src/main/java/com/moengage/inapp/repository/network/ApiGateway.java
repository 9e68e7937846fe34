/*
 * Pairs ApiManager, which sends the in-app HTTP requests, with NetworkClient, which parses each
 * ApiResponse into in-app models. Each method makes one request and then one parse.
 */
package com.moengage.inapp.repository.network;

import com.moengage.core.rest.ApiResponse;
import com.moengage.inapp.model.InAppBaseData;
import com.moengage.inapp.model.InAppCampaignStatus;
import com.moengage.inapp.model.InAppContainerPayload;
import com.moengage.inapp.model.InAppMetaResponse;
import com.moengage.inapp.model.TestCampaignPayload;

/**
 * Class which does the network call to read/parse data
 */
public class ApiGateway {

    private ApiManager apiManager;
    private NetworkClient networkClient;

    public ApiGateway() {
        this.apiManager = new ApiManager();
        this.networkClient = new NetworkClient();
    }

    public InAppMetaResponse fetchCampaignMeta(InAppBaseData inAppBaseData) {
        ApiResponse apiResponse = apiManager.fetchCampaignMeta(inAppBaseData);
        // The response goes to the parser as it is, even when ApiManager returned null after an
        // exception.
        return this.networkClient.parseMeta(apiResponse);
    }

    /**
     * Fetch Payload for Campaign
     */
    public InAppCampaignStatus fetchCampaignPayload(InAppContainerPayload payload) {
        ApiResponse response = apiManager.fetchCampaignPayload(payload);
        return this.networkClient.parsePayload(response);
    }

    public InAppCampaignStatus fetchSelfHandledPayload(InAppContainerPayload payload) {
        // Sends the same request as fetchCampaignPayload and differs only in the parser used.
        ApiResponse response = apiManager.fetchCampaignPayload(payload);
        return this.networkClient.parseSelfHandledPayload(response);
    }

    public TestCampaignPayload fetchTestCampaign(InAppContainerPayload payload) {
        ApiResponse response = apiManager.fetchTestCampaign(payload);
        return this.networkClient.parseTestCampaign(response);
    }
}
