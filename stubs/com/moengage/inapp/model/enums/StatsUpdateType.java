// Stand-in for the MoEngage SDK's StatsUpdateType: the campaign state updates UpdateCampaignStateTask records.
package com.moengage.inapp.model.enums;

public enum StatsUpdateType {
    SHOWN, CLICKED
}
