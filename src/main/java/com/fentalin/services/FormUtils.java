/*
 * Groups helpers for form screens: a letter-shifting cipher, building and validating KYC input
 * from a dynamically built layout, formatting durations, hiding the soft keyboard and loading the
 * country list. buildKycJson and validateFields walk the layout in the same way. Each child's tag
 * is an Integer index into the fields array that describes it, so both methods expect the layout
 * and the array to be built together. fetchCountries is the only instance method and reports its
 * result later through a DocumentCallback.
 */
package com.fentalin.services;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.fentalin.callbacks.DocumentCallback;
import com.fentalin.model.FileBundle;
import com.fentalin.network.RequestQueueManager;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormUtils
{
    /**
     * Undoes caesarShift by shifting forward by the complement. With n = 3 the shift is 23, so 'D'
     * (68) gives (68 + 23 - 65) % 26 = 0, which is 'A'. For n in 0..26 the complement is
     * non-negative.
     */
    public static StringBuffer caesarDecrypt(String word, int n)
    {
        return caesarShift(word, 26 - n);
    }

    /**
     * Rotates letters by n within A-Z or a-z and copies every other character unchanged; null
     * input yields an empty buffer. For example, 'y' with n = 3 gives (121 + 3 - 97) % 26 = 1,
     * which is 'b'.
     */
    public static StringBuffer caesarShift(String word, int n)
    {
        StringBuffer sb = new StringBuffer();

        if (word == null)
            return sb;

        for (int i = 0; i < word.length(); i++)
        {
            if (Character.isUpperCase(word.charAt(i)))
                sb.append((char) (((word.charAt(i) + n - 65) % 26) + 65));
            else if (Character.isLowerCase(word.charAt(i)))
                sb.append((char) (((word.charAt(i) + n - 97) % 26) + 97));
            else
                sb.append(word.charAt(i));
        }

        return sb;
    }

    /**
     * Each text child is paired with the fields entry whose index its tag holds. Only children
     * with a non-empty name and a non-empty hint are included. The result is
     * {"kyc":{"details":"..."}}, where details is a JSON string, not a nested object.
     */
    public static JSONObject buildKycJson(JSONObject actionData, LinearLayout parentLayout, JSONArray fields, Context context) throws JSONException
    {
        JSONObject data = new JSONObject();
        JSONObject kyc = new JSONObject();
        JSONObject innerObj = new JSONObject();


        // Children that are neither a TextInputLayout nor a TextView are skipped. For the others,
        // the tag must be an Integer index inside fields, or the cast or the lookup throws.
        for (int i = 0; i < parentLayout.getChildCount(); i++)
        {
            View child = parentLayout.getChildAt(i);

            if (child instanceof TextInputLayout)
            {
                TextInputLayout inputLayout = ((TextInputLayout) child);
                EditText editText = inputLayout.getEditText();

                JSONObject object = (JSONObject) fields.get((Integer) child.getTag());
                String name = object.getString("name");
                // Fails with a JSONException when the field has no label
                object.getString("label");

                if (editText != null)
                {
                    if (editText.getText() == null)
                    {
                        // A null text aborts the whole build with null rather than skipping the
                        // field.
                        return null;
                    }

                    // The hint acts as a switch: a field whose layout has no hint text is left out
                    // of the result even if it has a name and a value.
                    if ((name != null && !name.equals("")) && (inputLayout.getHint() != null && !inputLayout.getHint().toString().equals("")))
                    {
                        innerObj.put(name, editText.getText().toString());
                    }
                }
            } else if (child instanceof TextView)
            {
                // Any other TextView, including a bare EditText placed directly in the layout, is
                // read here, since EditText is a TextView subclass.
                TextView textView = ((TextView) child);

                JSONObject object = (JSONObject) fields.get((Integer) child.getTag());
                String name = object.getString("name");

                if (textView != null)
                {
                    if (textView.getText() == null)
                    {
                        return null;
                    }

                    if ((name != null && !name.equals("")) && (textView.getHint() != null && !textView.getHint().toString().equals("")))
                    {
                        innerObj.put(name, textView.getText().toString());
                    }
                }
            }
        }

        // actionData entries are added after the form values, so a key present in both ends up
        // with the actionData value.
        Iterator<String> keys = actionData.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            innerObj.put(key, actionData.get(key));
        }

        kyc.put("details", innerObj.toString());
        data.put("kyc", kyc);

        return data;
    }

    /**
     * Formats whole seconds as minutes and seconds and drops any millisecond remainder. For
     * example, 125000 gives 125 s, so min is 2 and sec is 5, producing "2m 5s"; 120000 gives "2m"
     * and 45000 gives "45s".
     */
    public static String formatDuration(long durationMillis)
    {
        String formatted = "";
        int totalSec = (int)(durationMillis / 1000);
        int min = 0, sec = totalSec;

        if (totalSec > 60)
        {
            min = totalSec / 60;
            sec = totalSec % 60;
            sec = sec > 0 ? sec : 0;
        }

        // The four assignments cover mutually exclusive cases, so at most one of them changes
        // formatted.
        formatted = ((min == 0 && sec == 0) ? "0s" : formatted);
        formatted = ((min > 0 && sec > 0) ? (min + "m " + sec + "s") : formatted);
        formatted = ((min == 0 && sec > 0) ? (sec + "s") : formatted);
        formatted = ((min > 0 && sec == 0) ? (min + "m") : formatted);

        return formatted;
    }

    /**
     * The keyboard is hidden 800 ms after the call, using the window token of the activity's root
     * view. new Handler() binds to the calling thread's Looper, so call this from a thread that
     * has one, normally the main thread.
     */
    public static void hideKeyboard(Activity activity)
    {
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.
                getSystemService(Activity.INPUT_METHOD_SERVICE);

        Runnable r = () -> inputMethodManager.hideSoftInputFromWindow(activity.getWindow().
                getDecorView().getRootView().getWindowToken(), 0);

        new Handler().postDelayed(r, 800);
    }

    /**
     * Uses the same tag pairing as buildKycJson. It stops at the first failure, shows a Toast
     * and returns false. Required input fields must be non-empty and fully match
     * validations.java_regex. Required text views only need to be non-empty.
     */
    public static boolean validateFields(LinearLayout parentLayout, JSONArray fields, Context context) throws JSONException
    {
        JSONObject data = new JSONObject();

        for (int i = 0; i < parentLayout.getChildCount(); i++)
        {
            View child = parentLayout.getChildAt(i);

            if (child instanceof TextInputLayout)
            {
                TextInputLayout inputLayout = ((TextInputLayout) child);
                EditText editText = inputLayout.getEditText();

                String regex;
                JSONObject object = (JSONObject) fields.get((Integer) child.getTag());
                String name = object.getString("name");

                if (editText != null)
                {
                    if (editText.getText() == null)
                    {
                        return false;
                    }

                    if ((name != null && !name.equals("")) && (inputLayout.getHint() != null && !inputLayout.getHint().toString().equals("")))
                    {
                        // validations must be an object with a boolean optional. A missing key
                        // throws JSONException and a non-boolean value throws ClassCastException.
                        // Optional fields skip both the emptiness check and the pattern check.
                        boolean optional = (boolean)((JSONObject) object.get("validations")).get("optional");

                        if (!optional)
                        {
                            regex = ((JSONObject) object.get("validations")).get("java_regex").toString();

                            if (editText.getText().toString().equals(""))
                            {
                                Toast.makeText(context, name + " cannot be empty", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            // The pattern is compiled again from the field definition on every
                            // call; an invalid java_regex throws PatternSyntaxException out of
                            // this method.
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(editText.getText().toString());
                            boolean result = matcher.matches();

                            if (!result)
                            {
                                // The message shown comes from validations.error_message, so each
                                // field defines its own wording.
                                Toast.makeText(context, ((JSONObject) object.get("validations")).get("error_message").toString(), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }
                        data.put(name, editText.getText().toString());
                    }
                }
            } else if (child instanceof TextView)
            {
                TextView textView = ((TextView) child);

                JSONObject object = (JSONObject) fields.get((Integer) child.getTag());
                String name = object.getString("name");

                if (textView != null)
                {
                    if (textView.getText() == null)
                    {
                        return false;
                    }

                    if ((name != null && !name.equals("")) && (textView.getHint() != null && !textView.getHint().toString().equals("")))
                    {
                        boolean optional = (boolean)((JSONObject) object.get("validations")).get("optional");

                        if (!optional)
                        {
                            if (textView.getText().toString().equals(""))
                            {
                                Toast.makeText(context, name + " cannot be empty", Toast.LENGTH_SHORT).show();

                                return false;
                            }
                        }

                        data.put(name, textView.getText().toString());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Uses the app's shared Volley queue. A parse error or a network error calls
     * onFailure(null).
     */
    public void fetchCountries(Context context, DocumentCallback callback)
    {
        ArrayList<String> countryCodes = new ArrayList<>();
        ArrayList<String> shortNames = new ArrayList<>();

        // requireNonNull makes a null context fail at once with a NullPointerException.
        RequestQueue queue = RequestQueueManager.getInstance(Objects.requireNonNull(context)).getRequestQueue();

        StringRequest request = new StringRequest(Request.Method.GET, UserApi.apiBaseUrl + "countries",
            response ->
            {
                JSONArray countries;
                try
                {
                    // The body is expected to be a bare JSON array, so it is wrapped under a list
                    // key so that JSONObject can parse it. A body that is not valid JSON ends in
                    // onFailure(null).
                    String data = "{ \"list\" : " + response + "}";
                    JSONObject object = new JSONObject(data);
                    countries = (JSONArray) object.get("list");

                    for (int i = 0; i < countries.length(); i++)
                    {
                        ((JSONObject)countries.get(i)).get("name");
                        shortNames.add(((JSONObject)countries.get(i)).get("short_name").toString());
                        // Entries read as code, a space, then name, e.g. "X Y". Each entry
                        // stays at the same index as its short name.
                        countryCodes.add(((JSONObject)countries.get(i)).get("code").toString() + " " + ((JSONObject)countries.get(i)).get("name").toString());
                    }

                    // FileBundle is built only after every entry has parsed, so one bad entry
                    // discards the whole list.
                    FileBundle bundle = new FileBundle(countryCodes, shortNames);
                    callback.onSuccess(bundle);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    callback.onFailure(null);
                }
            }, volleyError ->
        {
            // Network and HTTP errors are not passed on; the callback only learns that the load
            // failed.
            callback.onFailure(null);
        });

        queue.add(request);
    }
}
