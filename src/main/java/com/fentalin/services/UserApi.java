/*
 * Sends the app's account, sign-in, KYC, bank and withdrawal requests to the backend at apiBaseUrl
 * and reports each outcome as a StatusResult through the caller's ResultCallback. The Volley calls
 * build their URL and body, supply headers from getHeaders when the request is sent, and go onto
 * the shared queue; most also set the single-attempt retry policy. Most Volley calls override
 * parseNetworkError, so a failure with a response reaches the callback from there and their error
 * listener reports only failures without one. The multipart uploads get a token-bearing client
 * from buildRetrofit and build file parts with createFormPart. The static apiBaseUrl and
 * adjustDeviceId are shared by every instance and read when each request is built or sent.
 */
package com.fentalin.services;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.callbacks.UploadService;
import com.fentalin.model.DeepLink;
import com.fentalin.model.StatusResult;
import com.fentalin.network.FileUtils;
import com.fentalin.network.RequestHeaders;
import com.fentalin.network.RequestQueueManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Wraps the account, sign-in, KYC, bank and withdrawal-verification calls. JSON and form requests
 * go through Volley, and multipart uploads go through Retrofit. Authenticated calls send the value
 * from UserSession.getAuthToken() as the bearer token. When that value is empty, most of them
 * return without calling back, while fetchKycSettings and fetchUserDetails report a failure.
 */
public class UserApi {

    /**
     * Relative paths that fetchKycSettings and updateKyc append after a caller-supplied base path.
     * For example, "api/v2/" plus "kycs/settings" gives apiBaseUrl + "api/v2/kycs/settings". That
     * base path must therefore end in "/" to keep the segments apart.
     */
    private final HashMap<String, String> endpoints = new HashMap<String, String>() {{
        put("SETTINGS", "kycs/settings");
        put("UPDATE_KYC", "kycs/update_kyc");
    }};

    /**
     * Static and shared by all instances. While it is empty, authHeaders, saveOnfidoUploads and
     * the Retrofit interceptor omit the X-Adjust-Device-Id header entirely instead of sending an
     * empty value.
     */
    public static String adjustDeviceId = "";

    /**
     * The backend's base URL, ending in "/". Every request URL is built on it, so runs point the
     * app at another backend by setting it.
     */
    public static String apiBaseUrl = "https://api.exchange.example/";

    // PRIVATE HELPER METHODS

    /**
     * Builds a MultipartBody.Part for a single file upload.
     * Returns null if the MIME type or the file cannot be resolved.
     */
    private MultipartBody.Part createFormPart(Context context, String label, Uri uri) {
        // The MIME type is looked up through the content resolver, so without one no part is
        // built.
        if (context == null || context.getContentResolver() == null) return null;

        String mimeType = context.getContentResolver().getType(uri);

        // When the resolver knows no type for the Uri, the type is guessed from the extension of
        // the Uri's path.
        if (mimeType == null) {

                // A path such as /x/photo.jpg yields "jpg", which MimeTypeMap maps to
                // "image/jpeg". A path with no recognizable extension gives no type, and the
                // method then returns null below.
                String fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());

                if (fileExt != null) {

                    MimeTypeMap mime = MimeTypeMap.getSingleton();

                    mimeType = mime.getMimeTypeFromExtension(fileExt);
                }

                if (mimeType == null) {
                    return null;
                }

        }

        // The request body is read from a File, so a Uri that FileUtils cannot turn into one
        // yields no part.
        File file = FileUtils.getFile(context, uri);
        if (file == null) return null;

        // The file's bytes are streamed when OkHttp writes the request, under the resolved content
        // type.
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);

        // label becomes the form field name and the file's own name becomes the filename in the
        // part's Content-Disposition.
        return MultipartBody.Part.createFormData(label, file.getName(), requestFile);
    }

    /**
     * Parses a Volley error response and delivers the raw server message to the callback.
     */
    private void deliverErrorMessage(VolleyError error, ResultCallback callback) {
        // Callers reach this from parseNetworkError, which Volley runs on its network thread, so
        // the callback fires off the main thread. The raw body becomes the message and the parsed
        // server text the detail. A failure without a response is left to the error listener.
        if (error == null || error.networkResponse == null) return;
        // The body is decoded with the platform default charset, which is UTF-8 on Android.
        String message = new String(error.networkResponse.data);
        callback.onFailure(new StatusResult(false, message, extractErrorMessage(error)));
    }

    /**
     * For the error listeners: a failure without a response, such as a timeout, is reported with
     * the generic message; deliverErrorMessage has reported any other.
     */
    private void deliverNoResponse(Context context, VolleyError error, ResultCallback callback) {
        // The localized text is read from the caller's Context resources.
        if (error.networkResponse == null)
            callback.onFailure(new StatusResult(false, context.getString(R.string.SomethingWentWrong), context.getString(R.string.tryAgain)));
    }

    /**
     * Retry policy with a 100 second timeout and no retries.
     */
    private DefaultRetryPolicy defaultRetryPolicy() {
        // With zero retries the backoff multiplier of 1f never applies. A slow POST such as
        // sign-in is therefore sent once, whereas Volley's default policy would resend it after
        // 2.5 s.
        return new DefaultRetryPolicy(100000, 0, 1f);
    }

    /**
     * Returns the headers used by authenticated requests:
     * Authorization (Bearer token), X-Source, X-Timestamp, and optionally X-Adjust-Device-Id.
     */
    private Map<String, String> authHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("X-Source", "android");
        // Volley calls getHeaders when it performs the request on its network thread, so the
        // timestamp reflects send time rather than the time the request was queued. Each call
        // builds a fresh map.
        headers.put("X-Timestamp", RequestHeaders.currentTimestamp());
        if (!adjustDeviceId.isEmpty()) headers.put("X-Adjust-Device-Id", adjustDeviceId);
        return headers;
    }

    /**
     * Turns a Volley error into the server's human-readable text, with "" when nothing usable is
     * found.
     */
    private String extractErrorMessage(VolleyError error) {
        if(error.networkResponse == null || error.networkResponse.data == null)
            return "";


        // Decoded with the platform default charset, UTF-8 on Android.
        String errorMessage = new String(error.networkResponse.data);

        int statusCode = error.networkResponse.statusCode;

        // rate-limit responses are returned as the raw body
        if(statusCode == 429)
            return errorMessage;

        // For a body {"message":"Invalid OTP"} the result is "Invalid OTP". A body that is not
        // JSON, or has no "message" key, prints the exception and falls through to "". getString
        // also turns a non-string value, such as a nested object, into its JSON text.
        try {
            JSONObject errorResponse = new JSONObject(errorMessage);
            return errorResponse.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds a Retrofit client for the given base-relative path, attaching
     * the user's auth token plus X-Source, X-Timestamp, and optional X-Adjust-Device-Id
     * headers via an OkHttp interceptor.
     * Returns null if the user is not logged in.
     */
    private Retrofit buildRetrofit(String basePath) throws JSONException {
        OkHttpClient.Builder client = new OkHttpClient.Builder();

        // The token is read once here and captured by the interceptor, so a client built before
        // the token changes keeps sending the old one.
        String userToken = UserSession.getAuthToken();

        if (userToken.equals("")) return null;

        // Runs for every call made through this client, on OkHttp's thread, so X-Timestamp is
        // taken when each request is sent.
        client.addInterceptor(chain -> {
            Request original = chain.request();

            // header() replaces any authorization value already on the request, while addHeader
            // appends alongside any existing values.
            Request.Builder requestBuilder = original.newBuilder()
                    .header("authorization", "Bearer " + userToken)
                    .addHeader("X-Source", "android")
                    .addHeader("X-Timestamp", RequestHeaders.currentTimestamp());

            if (!adjustDeviceId.isEmpty()) {
                requestBuilder.addHeader("X-Adjust-Device-Id", adjustDeviceId);
            }

            requestBuilder.method(original.method(), original.body());

            return chain.proceed(requestBuilder.build());
        });

        OkHttpClient okHttpClient = client.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(apiBaseUrl + basePath);
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        builder.client(okHttpClient);

        // A new OkHttpClient and Retrofit instance are built on every call; nothing is cached
        // between uploads.
        return builder.build();
    }
    private RequestQueue requestQueue(Context context) {
        // Every Volley call in this class goes onto the queue that RequestQueueManager returns for
        // the given context.
        return RequestQueueManager.getInstance(context).getRequestQueue();
    }

    // PUBLIC BUSINESS METHODS

    public void registerUser(Context applicationContext, JSONObject userDetails, ResultCallback resultCallback) throws JSONException {

        Map<String, JSONObject> params = new HashMap<>();
        // Nests the caller's object under "user", so the body sent is {"user": {...}}.
        params.put("user", userDetails);

        JSONObject userJsonObj = new JSONObject(params);

        // A failure with a response reaches the callback through parseNetworkError; the error
        // listener reports one without, such as a timeout, with the generic localized message.
        JsonObjectRequest registerUser = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v2/registration",
                userJsonObj,
                response -> {
                    try {
                        // On success the callback receives the whole response object as JSON text.
                        resultCallback.onSuccess(new StatusResult(true, response.toString(), ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError response) {
                deliverErrorMessage(response, resultCallback);
                // Returning the same error passes it on to the error listener. That listener stays
                // silent because the error carries a response, so the failure is reported only
                // once.
                return response;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Uses RequestHeaders.buildHeaders rather than authHeaders, so no token is read
                // from UserSession for this call.
                return RequestHeaders.buildHeaders();
            }
        };

        registerUser.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(registerUser);

    }

    public void sendOtp(Context applicationContext, String email, String password, String purpose, ResultCallback resultCallback) {

        // Posts to the same endpoint as signIn and signInWithOtp. The form fields, including the
        // caller's purpose, tell the calls apart.
        StringRequest sendOtpStringRequest = new StringRequest(Method.POST, apiBaseUrl + "api/v2/authenticate",
                response -> resultCallback.onSuccess(new StatusResult(true, response, "")),
                error -> {
                    // Failures with a response were already delivered by parseNetworkError. Only a
                    // failure without one gets this fixed message, with Volley's message as the
                    // detail, which can be null for a timeout.
                    if (error.networkResponse == null)
                        resultCallback.onFailure(new StatusResult(false, "Unable to Send Otp.", error.getMessage()));
                    error.printStackTrace();
                }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                // StringRequest sends these pairs form-urlencoded when it builds the POST body.
                Map<String, String> params = new HashMap<>();
                params.put("password", password);
                params.put("email", email);
                params.put("purpose", purpose);

                return params;
            }

        };
        sendOtpStringRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(sendOtpStringRequest);
    }

    public void saveOnfidoUploads(Context applicationContext, JSONArray params, ResultCallback resultCallback) throws JSONException {

        String userToken = UserSession.getAuthToken();

        if (userToken.equals(""))
            return;

        JSONObject bodyObj = new JSONObject();
        // The body sent is {"uploads": [...]} holding the caller's array unchanged.
        bodyObj.put("uploads", params);

        JsonObjectRequest saveUploadsRequest = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v2/onfido/save_uploads",
                bodyObj,
                response -> {
                    try {
                        // Success needs a "message" string in the response. If the key is missing,
                        // the JSONException is printed and the callback is not invoked.
                        resultCallback.onSuccess(new StatusResult(true, response.getString("message"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {

                    // There is no parseNetworkError override here, so every failure arrives in
                    // this listener. Without a response body the generic localized message is
                    // reported.
                    if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
                        resultCallback.onFailure(new StatusResult(false, applicationContext.getString(R.string.SomethingWentWrong), applicationContext.getString(R.string.tryAgain)));
                    } else {

                        String errorResponse = new String(error.networkResponse.data);

                        try {

                            // The expected error body is
                            // {"code":422,"message":"{\"error_code\":\"KYC_DOC_01\",\"error_message\":\"...\"}"},
                            // in which "message" is itself JSON text or an object; getString turns
                            // an object into its JSON text.
                            JSONObject errObj = new JSONObject(errorResponse);
                            int statusCode = errObj.getInt("code");
                            JSONObject message = new JSONObject(errObj.getString("message"));
                            String error_code = message.getString("error_code");
                            String error_embedded = message.getString("error_message");

                            // a document that was already uploaded counts as success
                            if ((statusCode == 422) && (error_code.equals("KYC_DOC_01"))) {
                                resultCallback.onSuccess(new StatusResult(true, error_embedded, ""));
                            } else {
                                // extractErrorMessage reads the top-level "message". For this body
                                // shape that is the inner JSON text, for example
                                // {"error_code":"...","error_message":"..."}.
                                resultCallback.onFailure(new StatusResult(false, extractErrorMessage(error), error.getMessage()));
                            }

                        } catch (Exception e) {
                            // A missing key, a non-JSON body or a non-numeric code lands here and
                            // is reported the same way as any other rejection.
                            resultCallback.onFailure(new StatusResult(false, extractErrorMessage(error), error.getMessage()));
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // The same headers as authHeaders, plus Accept: application/json.
                Map<String, String> headers = new HashMap<>();

                headers.put("Authorization", "Bearer " + userToken);
                headers.put("X-Source", "android");
                headers.put("X-Timestamp", RequestHeaders.currentTimestamp());
                headers.put("Accept", "application/json");

                if (!adjustDeviceId.isEmpty()) {
                    headers.put("X-Adjust-Device-Id", adjustDeviceId);
                }
                return headers;
            }
        };

        saveUploadsRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(saveUploadsRequest);

    }

    public void signIn(Context applicationContext, String email, String password, String device_id, ResultCallback resultCallback) {

        StringRequest signInRequest = new StringRequest(Method.POST,
                apiBaseUrl + "api/v2/authenticate",
                response -> {
                    // The callback runs before the analytics event, so an exception thrown inside
                    // the callback prevents the "login" event from being tracked.
                    resultCallback.onSuccess(new StatusResult(true, response, ""));
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("identity", email);
                    AnalyticsHelper.trackEvent(applicationContext, "login", param);
                },
                error -> {
                    if (error.networkResponse == null)
                        resultCallback.onFailure(new StatusResult(false, "Unable to Signin.", error.getMessage()));
                    error.printStackTrace();
                }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("password", password);
                params.put("email", email);
                // The purpose is fixed to "authenticate". The device id is sent alongside the
                // credentials.
                params.put("purpose", "authenticate");
                params.put("device_id", device_id);

                return params;
            }
        };

        signInRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(signInRequest);

    }

    public void resetPassword(Context applicationContext, JSONObject request, ResultCallback resultCallback) {

        // Posts the caller's JSON object unchanged to the v1 endpoint. The success message is read
        // from the response's "message" field.
        JsonObjectRequest resetPasswordRequest = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v1/reset_password",
                request,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.getString("message"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }
        };

        resetPasswordRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(resetPasswordRequest);
    }

    public void updateKyc(String baseUrl, Context applicationContext, JSONObject params, ResultCallback resultCallback) throws JSONException {

        String userToken = UserSession.getAuthToken();

        if (userToken.equals(""))
            return;

        // With a baseUrl of "api/v2/", the URL becomes apiBaseUrl + "api/v2/kycs/update_kyc".
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + baseUrl + endpoints.get("UPDATE_KYC"),
                params,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.getString("message"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> resultCallback.onFailure(new StatusResult(false, "", error.getMessage()))) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders(userToken);
            }
        };

        jsonObjectRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(jsonObjectRequest);

    }

    public void requestResetPassword(Context applicationContext, JSONObject params, ResultCallback resultCallback) {


        // Same endpoint and handling as resendResetPasswordRequest. Both post the caller's JSON
        // unchanged.
        JsonObjectRequest resetPassword = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v1/request_reset_password",
                params,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.getString("message"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }
        };

        resetPassword.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(resetPassword);
    }

    public void signInWithOtp(Context applicationContext, String email, String password, String otp, String gauthOtp, boolean isGauthEnabled, String device_id, ResultCallback resultCallback) {

        StringRequest signInWithOtpRequest = new StringRequest(Method.POST,
                apiBaseUrl + "api/v2/authenticate",
                response -> resultCallback.onSuccess(new StatusResult(true, response, "")),
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("password", password);
                params.put("email", email);
                params.put("otp", otp);
                // email_otp carries gauthOtp only when isGauthEnabled is true; otherwise the field
                // is left out, not sent empty.
                if(isGauthEnabled){
                    params.put("email_otp", gauthOtp);
                }

                // Form values are strings, so the flag is sent as the text "true".
                params.put("validate_authentication", "true");
                params.put("device_id", device_id);

                return params;
            }
        };

        signInWithOtpRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(signInWithOtpRequest);

    }

    public void resendResetPasswordRequest(Context applicationContext, JSONObject params, ResultCallback resultCallback) {


        JsonObjectRequest request = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v1/request_reset_password",
                params,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.getString("message"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }
        };

        request.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(request);
    }

    public void uploadKycImages(String baseUrl, Context applicationContext, ArrayList<DeepLink> photoUriList, ResultCallback resultCallback) throws JSONException {

        // A null client means no token is stored. Unlike the Volley calls, this path reports a
        // failure to the callback instead of returning silently.
        if(buildRetrofit(baseUrl) == null){
            resultCallback.onFailure(new StatusResult(false, "Error occurred please try again.", "Error occurred please try again."));
            return;
        }

        UploadService service = buildRetrofit(baseUrl).create(UploadService.class);

        ArrayList<MultipartBody.Part> parts = new ArrayList<>();

        // Builds one part per DeepLink, using its label as the form field name for its file.
        for (DeepLink photoUri : photoUriList) {

            MultipartBody.Part part = createFormPart(applicationContext, photoUri.getLabel(), photoUri.getUri());
            parts.add(part);

        }

        // A text part of the multipart form type, sent along with the file parts.
        RequestBody requestBody = RequestBody.create(MultipartBody.FORM, "Upload KYC images to Example Exchange");

        Call<ResponseBody> call = service.uploadDocument(requestBody, parts, "kycs/update_images");

        call.enqueue(new Callback<ResponseBody>() {
            // The default message is kept when the error body cannot be read or has no "message"
            // key.
            String errorMessage = "Encountered an error while uploading images";

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful() && response.body() != null) {

                    try {
                        String result = response.body().string();
                        resultCallback.onSuccess(new StatusResult(true, result, ""));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (!response.isSuccessful() && response.errorBody() != null) {

                    String errorResponse;

                    try {
                        errorResponse = response.errorBody().string();
                        JSONObject errorJsonObject = new JSONObject(errorResponse);
                        errorMessage = errorJsonObject.getString("message");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The same text is used as both the message and the detail.
                    resultCallback.onFailure(new StatusResult(false, errorMessage, errorMessage));

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure with no HTTP response gives an empty message and the
                // throwable's text as detail.
                resultCallback.onFailure(new StatusResult(false, "", t.getMessage()));
            }
        });

    }

    public void uploadBankDetails(Context applicationContext, JSONObject bankDetails, ResultCallback resultCallback) throws JSONException {

        String userToken = UserSession.getAuthToken();

        if (userToken.equals(""))
            return;

        UploadService service = buildRetrofit("api/v2/").create(UploadService.class);

        ArrayList<MultipartBody.Part> parts = new ArrayList<>();

        // The fields are sent in the order the JSONObject iterates its keys.
        Iterator<String> bankKeys = bankDetails.keys();

        while (bankKeys.hasNext()) {
            String bankKey = bankKeys.next();
            try {

                // the cheque entry holds a file Uri, every other entry is a plain field
                if (bankKey.equals("bank_account[cheque]")) {
                    // The caller must have put a Uri object under this key. A string there fails
                    // the cast with a ClassCastException, which the JSONException handler below
                    // does not catch.
                    Uri fileUri = (Uri) bankDetails.get(bankKey);

                    MultipartBody.Part part = createFormPart(applicationContext, bankKey, fileUri);
                    parts.add(part);
                } else {

                    // getString turns non-string values into text, so a number 12345 is sent as
                    // "12345".
                    MultipartBody.Part part = MultipartBody.Part.createFormData(bankKey, bankDetails.getString(bankKey));
                    parts.add(part);
                }

            } catch (JSONException e) {
                // A key whose value cannot be read is printed and left out, and the remaining
                // fields are still sent.
                e.printStackTrace();
            }

        }

        RequestBody requestBody = RequestBody.create(MultipartBody.FORM, "Upload Bank Details to Example Exchange");

        Call<ResponseBody> call = service.uploadDocument(requestBody, parts, "bank_accounts/add");

        call.enqueue(new Callback<ResponseBody>() {
            String errorMessage = "Encountered an error while uploading bank details";

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful() && response.body() != null) {

                    try {
                        String result = response.body().string();
                        resultCallback.onSuccess(new StatusResult(true, result, ""));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (!response.isSuccessful() && response.errorBody() != null) {

                    // Starts as the default text, so the default is reported if reading the error
                    // body fails.
                    String errorResponse = errorMessage;

                    try {
                        errorResponse = response.errorBody().string();

                        JSONObject errorJsonObject = new JSONObject(errorResponse);

                        errorMessage = errorJsonObject.getString("message");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The raw error body is reported as the message with an empty detail, so a
                    // JSON error arrives as its full text.
                    resultCallback.onFailure(new StatusResult(false, errorResponse, ""));

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                resultCallback.onFailure(new StatusResult(false, "", t.getMessage()));
            }
        });
    }

    public void requestBankAddOtp(Context applicationContext, JSONObject bankJsonObj, ResultCallback resultCallback) throws JSONException {

        String userToken = UserSession.getAuthToken();

        if (userToken.equals(""))
            return;

        Map<String, JSONObject> params = new HashMap<>();
        // Nests the caller's object under "bank_account", so the body is {"bank_account": {...}}.
        params.put("bank_account", bankJsonObj);

        JSONObject bodyObj = new JSONObject(params);

        // Same body, headers and error handling as addBankAccount, posted to the request_add_otp
        // endpoint instead.
        JsonObjectRequest addBank = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v2/bank_accounts/request_add_otp",
                bodyObj,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.toString(), ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return authHeaders(userToken);
            }
        };

        addBank.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(addBank);
    }

    public void fetchKycSettings(String baseUrl, Context applicationContext, ResultCallback resultCallback) throws JSONException {

        String userToken = UserSession.getAuthToken();

        if (userToken.equals("")) {
            resultCallback.onFailure(new StatusResult(false, "Authentication Token not found.", "Authentication Token not found."));
            return;
        }

        // A GET with no body. The URL joins the caller's base path with "kycs/settings".
        JsonObjectRequest request = new JsonObjectRequest(
                Method.GET,
                apiBaseUrl + baseUrl + endpoints.get("SETTINGS"),
                null,
                response -> {
                    try {
                        // getString turns a "settings" object into its JSON text, so the caller
                        // receives a JSON string to parse.
                        resultCallback.onSuccess(new StatusResult(true, response.getString("settings"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> resultCallback.onFailure(new StatusResult(false, "", error.getMessage()))) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders(userToken);
            }
        };

        // No retry policy is set, so Volley's default applies: a 2.5 s timeout and one retry.
        requestQueue(applicationContext).add(request);
    }

    public void addBankAccount(Context applicationContext, JSONObject bankJsonObj, ResultCallback resultCallback) throws JSONException {

        String userToken = UserSession.getAuthToken();

        if (userToken.equals(""))
            return;

        Map<String, JSONObject> params = new HashMap<>();
        params.put("bank_account", bankJsonObj);

        JSONObject bodyObj = new JSONObject(params);

        // Same body shape and error handling as requestBankAddOtp. This version posts the account
        // as JSON, while uploadBankDetails sends multipart fields.
        JsonObjectRequest addBank = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v2/bank_accounts/add",
                bodyObj,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.toString(), ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return authHeaders(userToken);
            }
        };

        addBank.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(addBank);
    }

    public void verifySetWithdrawalPassword(Context applicationContext, JSONObject verifyObject, ResultCallback resultCallback) {

        // No token check and public headers only. The caller's object is posted unchanged, and the
        // reply's "message" field becomes the success text.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v1/verifications/verify_set_withdrawal_password",
                verifyObject,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.getString("message"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }
        };

        jsonObjectRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(jsonObjectRequest);
    }

    public void fetchOnfidoTokens(Context applicationContext, ResultCallback resultCallback) throws JSONException {

        String userToken = UserSession.getAuthToken();

        if (userToken.equals(""))
            return;

        // The response is delivered as raw text, without JSON parsing.
        StringRequest request = new StringRequest(
                Method.GET,
                apiBaseUrl + "api/v2/onfido/get_tokens",
                response -> resultCallback.onSuccess(new StatusResult(true, response, "")),
                error -> resultCallback.onFailure(new StatusResult(false, extractErrorMessage(error), error.getMessage()))) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders(userToken);
            }
        };

        // Without setRetryPolicy, Volley's default timeout and single retry apply.
        requestQueue(applicationContext).add(request);
    }

    public void verifyUnsetWithdrawalPassword(Context applicationContext, JSONObject verifyObject, ResultCallback resultCallback) {

        // Same headers and handling as verifySetWithdrawalPassword, against the unset endpoint.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v1/verifications/verify_unset_withdrawal_password",
                verifyObject,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.getString("message"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }
        };

        jsonObjectRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(jsonObjectRequest);
    }

    public void verifyWithdrawalRequest(Context applicationContext, JSONObject verifyObject, ResultCallback resultCallback) {

        // Same headers and handling as the two withdrawal-password checks, against the
        // withdrawal-request endpoint.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.POST,
                apiBaseUrl + "api/v1/withdrawals/verify_withdrawal_request",
                verifyObject,
                response -> {
                    try {
                        resultCallback.onSuccess(new StatusResult(true, response.getString("message"), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> deliverNoResponse(applicationContext, error, resultCallback))
        {
            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                deliverErrorMessage(error, resultCallback);
                return error;
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestHeaders.buildHeaders();
            }
        };

        jsonObjectRequest.setRetryPolicy(defaultRetryPolicy());
        requestQueue(applicationContext).add(jsonObjectRequest);
    }

    public void fetchUserDetails(Context applicationContext, ResultCallback resultCallback) throws JSONException {

        String userToken = UserSession.getAuthToken();

        if (userToken.equals("")) {
            resultCallback.onFailure(new StatusResult(false, "Authentication Token not found.", "Authentication Token not found."));
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Method.GET,
                apiBaseUrl + "api/v1/user_details",
                null,
                response -> {
                    try {
                        // The whole response object is delivered as JSON text.
                        resultCallback.onSuccess(new StatusResult(true, response.toString(), ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> resultCallback.onFailure(new StatusResult(false, extractErrorMessage(error), error.getMessage()))) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders(userToken);
            }
        };

        // Sent with Volley's default retry policy, since none is set here.
        requestQueue(applicationContext).add(request);
    }
}
