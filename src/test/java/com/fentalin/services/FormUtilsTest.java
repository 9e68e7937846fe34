/*
 * Tests FormUtils against a form laid out like the KYC screen. build() adds views to the shared
 * LinearLayout, tagging each with its index in FIELDS, and returns the parsed settings, so a
 * view's tag ties it to its setting. build() only adds views, so each check removes the old ones
 * before building again. The tests cover required-field and regex checks, reported through toasts,
 * a country request to an unreachable address failing, and buildKycJson merging typed values with
 * upload results.
 */
package com.fentalin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalin.R;
import com.fentalin.callbacks.DocumentCallback;
import com.fentalin.model.FileBundle;
import com.fentalin.webview.Page;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormUtilsTest {

    // KYC settings as the server sends them. The first has no validations, so the form shows no
    // view for it; pan_image shows a sample image and its upload box.
    private static final String FIELDS = "[{name: 'nickname', label: 'Nickname', type: 'text'},"
            + "{name: 'pan_number', label: 'PAN Number', type: 'text', validations: {optional: false,"
            + " java_regex: '[A-Z]{5}[0-9]{4}[A-Z]', error_message: 'Enter a valid PAN number'}},"
            + "{name: 'pan_image', label: 'PAN Card', type: 'image', validations: {optional: false}},"
            + "{name: 'middle_name', label: 'Middle Name', type: 'text', validations: {optional: true}},"
            + "{name: 'dob', label: 'Date of Birth', type: 'date', validations: {optional: false}}]";

    /**
     * TextInputLayout needs an AppCompat or Material theme, so the context wraps the application
     * in AppTheme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty form; within a
     * test, removeAllViews clears it between builds.
     */
    private final LinearLayout form = new LinearLayout(context);

    /** The form as ManualKycFragment builds it, each field's view tagged with its index in the settings. */
    private JSONArray build(String pan, String dob) throws Exception {
        // Index 0, nickname, has no view, so the first tagged view uses index 1.
        form.addView(input(1, "PAN Number", pan));
        // An untagged ImageView comes before the upload box tagged 2, matching the layout of an
        // image field.
        form.addView(new ImageView(context));
        LinearLayout upload = new LinearLayout(context);
        upload.setTag(2);
        form.addView(upload);
        form.addView(input(3, "Middle Name", ""));
        TextView date = new TextView(context);
        date.setHint("Date of Birth");
        date.setText(dob);
        date.setTag(4);
        form.addView(date);
        return new JSONArray(FIELDS);
    }

    private TextInputLayout input(int index, String hint, String text) {
        TextInputLayout layout = new TextInputLayout(context);
        EditText edit = new TextInputEditText(context);
        edit.setHint(hint);
        edit.setText(text);
        layout.addView(edit);
        // The tag is an Integer index into FIELDS.
        layout.setTag(index);
        return layout;
    }

    @Test
    public void requiredFieldsMustBeFilledAndMatchTheirPattern() throws Exception {
        // The toast names the field by its setting name, and the empty PAN number is reported.
        assertFalse(FormUtils.validateFields(form, build("", "17-05-1990"), context));
        assertEquals("pan_number cannot be empty", ShadowToast.getTextOfLatestToast());

        form.removeAllViews();
        // The regex allows only uppercase letters in the first five positions and the last one, so
        // the lowercase value fails and the setting's own error message is shown.
        assertFalse(FormUtils.validateFields(form, build("abcde1234f", "17-05-1990"), context));
        assertEquals("Enter a valid PAN number", ShadowToast.getTextOfLatestToast());

        form.removeAllViews();
        // The date field is checked from the TextView's text, so an empty date is reported as
        // well.
        assertFalse(FormUtils.validateFields(form, build("ABCDE1234F", ""), context));
        assertEquals("dob cannot be empty", ShadowToast.getTextOfLatestToast());

        form.removeAllViews();
        // Middle Name is left empty and still passes, because its setting is optional.
        assertTrue(FormUtils.validateFields(form, build("ABCDE1234F", "17-05-1990"), context));
    }

    @Test
    public void aCountryRequestThatGetsNoAnswerFails() throws Exception {
        String base = UserApi.apiBaseUrl;
        // Port 1 on the loopback address refuses connections, so the request fails without a
        // reply.
        UserApi.apiBaseUrl = "http://127.0.0.1:1/";
        // A one-element array lets the anonymous callback set a flag the test thread can read.
        boolean[] failed = new boolean[1];
        try {
            new FormUtils().fetchCountries(context, new DocumentCallback() {
                public void onSuccess(FileBundle fileBundle) {
                }

                public void onFailure(FileBundle fileBundle) {
                    failed[0] = true;
                }
            });
            // Page.await waits until the failure callback has run.
            Page.await(() -> failed[0]);
        } finally {
            // The shared static base URL is restored even if waiting throws, so later tests reach
            // the usual server.
            UserApi.apiBaseUrl = base;
        }
        assertTrue(failed[0]);
    }

    @Test
    public void theKycJsonNamesEachValueByItsFieldAndTheUploadAnswerWins() throws Exception {
        // The upload answer gives pan_image and a dob that differs from the typed one.
        JSONObject uploaded = new JSONObject().put("pan_image", "kyc/7/pan_image/1a-pan.jpg").put("dob", "01-01-1990");
        JSONObject kyc = FormUtils.buildKycJson(uploaded, form, build("ABCDE1234F", "17-05-1990"), context);

        // details is stored inside kyc as a JSON string, so it is parsed a second time.
        JSONObject details = new JSONObject(kyc.getJSONObject("kyc").getString("details"));
        // Four keys remain: nickname has no view and is left out, pan_number and middle_name come
        // from the form, and dob and pan_image come from the upload answer, whose dob replaces the
        // typed 17-05-1990.
        assertEquals(4, details.length());
        assertEquals("ABCDE1234F", details.getString("pan_number"));
        assertEquals("", details.getString("middle_name"));
        assertEquals("01-01-1990", details.getString("dob"));
        assertEquals("kyc/7/pan_image/1a-pan.jpg", details.getString("pan_image"));
    }
}
