/*
 * Checks that KycTokenParser turns a tokens array into KeyValue pairs keyed by type, with the
 * token as the value, in input order. It also checks that a string without a tokens array gives an
 * empty list, and that one entry missing its token throws JSONException for the whole input rather
 * than being skipped.
 */
package com.fentalin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentalin.model.KeyValue;

import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KycTokenParserTest {

    @Test
    public void keepsTheTokensInOrderByType() throws JSONException {
        ArrayList<KeyValue> tokens = new KycTokenParser().parseKycTokens(
                "{\"tokens\":[{\"kycId\":\"1\",\"type\":\"national_identity_card\",\"token\":\"a\"},"
                        + "{\"kycId\":\"2\",\"type\":\"tax_id\",\"token\":\"b\"}]}");
        // Two entries go in and two pairs come out, keeping their input order.
        assertEquals(2, tokens.size());
        assertEquals("national_identity_card", tokens.get(0).getKey());
        assertEquals("a", tokens.get(0).getValue());
        assertEquals("tax_id", tokens.get(1).getKey());
    }

    @Test
    public void noTokensGivesAnEmptyList() throws JSONException {
        assertTrue(new KycTokenParser().parseKycTokens("{}").isEmpty());
    }

    @Test(expected = JSONException.class)
    public void aTokenWithoutAFieldFailsTheWholeResult() throws JSONException {
        // This entry has kycId and type but no token.
        new KycTokenParser().parseKycTokens("{\"tokens\":[{\"kycId\":\"1\",\"type\":\"tax_id\"}]}");
    }
}
