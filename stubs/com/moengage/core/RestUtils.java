// Stand-in for the MoEngage SDK's RestUtils: the SDK server's base URI (SdkConfig.baseUrl), the base request every call carries, and request builders.
package com.moengage.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.moe.pushlibrary.providers.PushProvider;
import com.moengage.core.model.BaseRequest;
import com.moengage.core.rest.RequestBuilder;
import com.moengage.core.utils.JsonPayloadBuilder;

import org.json.JSONException;

import java.util.UUID;

public class RestUtils {

    public static Uri.Builder getBaseUriBuilder() {
        return Uri.parse(SdkConfig.baseUrl).buildUpon();
    }

    public static RequestBuilder getRequestBuilder(Uri uri, RequestBuilder.RequestType requestType, String appId) {
        return new RequestBuilder(RequestHelper.createRequest(uri, requestType, appId));
    }

    /**
     * The app id given to MoEngage.initialize, and the base query params: the device's unique id and
     * the OS.
     */
    public static BaseRequest getBaseRequest(Context context) throws JSONException {
        JsonPayloadBuilder queryParams = new JsonPayloadBuilder()
                .putString("unique_id", getUniqueId(context))
                .putString("os", "ANDROID");
        return new BaseRequest(MoEngage.getConfig().appId, queryParams);
    }

    /**
     * The device's unique id is the APP_UUID attribute (the one that ComplianceHelper keeps),
     * made on first use.
     */
    private static String getUniqueId(Context context) {
        Uri uri = PushProvider.UserAttributes.getUri(context);
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"attribute_value"},
                "attribute_name = ?", new String[]{"APP_UUID"}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("attribute_name", "APP_UUID");
        values.put("attribute_value", UUID.randomUUID().toString());
        context.getContentResolver().insert(uri, values);
        return values.getAsString("attribute_value");
    }
}
