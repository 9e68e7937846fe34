/*
 * Turns a JSON string of KYC tokens into a list of KeyValue triples, kept in array order.
 */
package com.fentalin.services;

import com.fentalin.model.KeyValue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KycTokenParser
{
    /**
     * Malformed input throws JSONException. A missing tokens key returns an empty list, while any
     * entry lacking kycId, type or token aborts the whole parse.
     */
    public ArrayList<KeyValue> parseKycTokens(String tokenString) throws JSONException 
    {
        JSONObject tokenData = new JSONObject(tokenString);
        ArrayList<KeyValue> result = new ArrayList<>();

        if (tokenData.has("tokens")) 
        {
            JSONArray tokenArr = tokenData.getJSONArray("tokens");

            for (int i = 0; i < tokenArr.length(); i++) 
            {
                JSONObject val = (JSONObject)tokenArr.get(i);

                String kycId = val.getString("kycId");
                String type = val.getString("type");
                String token = val.getString("token");

                result.add(new KeyValue(kycId, type, token));
            }
        }
        return result;
    }
}
