/*
 * Runs a two-stage identity check with the Onfido SDK and uploads the resulting capture ids.
 * onActivityCreated builds the flow definitions in initOnfido and calls startKycFlow, which
 * fetches SDK tokens through UserApi, parses them into identityToken and taxIdToken, and launches
 * the identity flow with request code 1001. onActivityResult routes results by request code: 1001
 * adds the face and card sides to submissionData and launches the visa flow with 1002. Code 1002
 * adds the visa front and calls submitKyc, which sends submissionData through saveOnfidoUploads
 * and shows success or an error. An SDK error restarts the whole flow while attemptCount is below
 * 3.
 */
package com.fentalin.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fentalin.App;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.KeyValue;
import com.fentalin.model.StatusResult;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.KycTokenParser;
import com.fentalin.services.UserApi;
import com.onfido.android.sdk.capture.DocumentFormat;
import com.onfido.android.sdk.capture.ExitCode;
import com.onfido.android.sdk.capture.Onfido;
import com.onfido.android.sdk.capture.OnfidoConfig;
import com.onfido.android.sdk.capture.OnfidoFactory;
import com.onfido.android.sdk.capture.errors.OnfidoException;
import com.onfido.android.sdk.capture.ui.options.FlowStep;
import com.onfido.android.sdk.capture.ui.options.stepbuilder.DocumentCaptureStepBuilder;
import com.onfido.android.sdk.capture.upload.Captures;
import com.onfido.android.sdk.capture.upload.DocumentSide;
import com.onfido.android.sdk.capture.upload.Face;
import com.onfido.android.sdk.capture.utils.CountryCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KycOnfidoFragment extends Fragment {

    /**
     * Created in initOnfido; onActivityResult and startOnfidoFlow use it, so initOnfido must run
     * before any flow starts or result arrives.
     */
    private Onfido onfidoClient;

    ProgressBar progressBar;
    LinearLayout verifiedLayout;
    Button exitButton;
    /**
     * Holds one JSON object per completed stage; it is reset in initOnfido and on every successful
     * token fetch, so a retry does not keep entries from an earlier attempt.
     */
    JSONArray submissionData;

    /**
     * Built once in initOnfido: the identity flow has welcome, face capture and an Indian national
     * identity card; the visa flow holds only an Indian visa capture.
     */
    FlowStep[] identityFlowSteps;
    FlowStep[] visaFlowSteps;

    /**
     * Filled by parseTokens; if a key is missing from the response, the previous value (initially
     * "") is kept.
     */
    String identityToken = "";
    String taxIdToken = "";

    TextView titleText = null;
    TextView subtitleText = null;
    /**
     * Set in onAttach; used as the host that launches SDK activities and as the target of back
     * navigation.
     */
    Activity hostActivity = null;
    /**
     * Counts calls to startKycFlow, including the first; onError retries only below 3, e.g. start
     * 1, error gives 2, error gives 3, and a third error leaves no retry.
     */
    int attemptCount = 0;


    public KycOnfidoFragment() {
        // Required empty public constructor
    }

    /**
     * Maps one captured side to {"id","type","side"}, with side as the lower-cased enum name, e.g.
     * FRONT becomes "front"; on a JSONException the partly filled object is still returned.
     */
    private JSONObject buildDocumentJson(DocumentSide side, String type) {
        JSONObject json = new JSONObject();

        try {
            json.put("id", side.getId());
            json.put("type", type);
            json.put("side", side.getSide().name().toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Same shape as buildDocumentJson for the face capture, with a fixed "variant" of "standard"
     * instead of a side.
     */
    private JSONObject buildFaceJson(Face faceCapture, String type) {
        JSONObject json = new JSONObject();

        try {
            json.put("id", faceCapture.getId());
            json.put("type", type);
            json.put("variant", "standard");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Does nothing unless a fragment tagged "onfido" is in MainActivity.fragmentManager; each view
     * is touched only if bound, showing the orange failure title, the message and the exit layout,
     * and hiding the spinner.
     */
    private void showError(String message) {
        if (MainActivity.fragmentManager.findFragmentByTag("onfido") == null)
            return;

        if (getContext() != null) {
            if (this.titleText != null && this.titleText.getContext() != null) {
                this.titleText.setText(getString(R.string.kyc_failed_title));
                this.titleText.setTextColor(getResources().getColor(R.color.orange_dark));
            }
            if (this.subtitleText != null && this.subtitleText.getContext() != null)
                this.subtitleText.setText(message);
            if (this.verifiedLayout != null && this.verifiedLayout.getContext() != null)
                this.verifiedLayout.setVisibility(View.VISIBLE);
            if (this.progressBar != null && this.progressBar.getContext() != null)
                this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before startKycFlow, because the token callback launches identityFlowSteps through
     * onfidoClient.
     */
    private void initOnfido() {
        submissionData = new JSONArray();
        onfidoClient = OnfidoFactory.create(getContext()).getClient();

        // 1. Steps for Identity Card
        identityFlowSteps = new FlowStep[]{
                FlowStep.WELCOME,
                FlowStep.CAPTURE_FACE,
                DocumentCaptureStepBuilder.forNationalIdentity()
                        .withCountry(CountryCode.IN)
                        .withDocumentFormat(DocumentFormat.CARD)
                        .build()
        };

        // 2. Steps for VISA
        visaFlowSteps = new FlowStep[]{
                DocumentCaptureStepBuilder.forVisa()
                        .withCountry(CountryCode.IN)
                        .build()
        };
    }

    /**
     * Called from onCreateView, so these fields are set before onActivityCreated and the callbacks
     * use them.
     */
    private void bindViews(View view) {
        RelativeLayout parentLayout = view.findViewById(R.id.rlParentLayout);
        this.titleText = view.findViewById(R.id.tvTitle);
        this.subtitleText = view.findViewById(R.id.tvSubtitle);
        this.progressBar = view.findViewById(R.id.uploadingLoader);
        this.verifiedLayout = view.findViewById(R.id.kyc_verified);
        this.exitButton = view.findViewById(R.id.exitKyc);
    }

    /**
     * Each call counts an attempt and shows the spinner while tokens load; on success it parses
     * the response message and starts the identity flow with 1001, and on failure it shows the
     * returned message.
     */
    private void startKycFlow() throws JSONException {
        attemptCount++;
        verifiedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        UserApi fetchTokensService = new UserApi();

        fetchTokensService.fetchOnfidoTokens(getContext(), new ResultCallback() {
            @Override
            public void onSuccess(StatusResult status) {
                verifiedLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                // Clears captures from any earlier run, so the upload holds only this run's two
                // entries.
                submissionData = new JSONArray();
                parseTokens(status.message);
                startOnfidoFlow(identityFlowSteps, identityToken, 1001);
            }

            @Override
            public void onFailure(StatusResult status) {
                showError(status.message);
            }
        });
    }

    /**
     * Picks the two tokens by key; other keys are ignored, a repeated key leaves the last value,
     * and a parse failure leaves both tokens unchanged.
     */
    private void parseTokens(String tokens) {
        KycTokenParser parser = new KycTokenParser();
        try {
            ArrayList<KeyValue> kyc_tokens = parser.parseKycTokens(tokens);
            for (int i = 0; i < kyc_tokens.size(); i++) {
                if (kyc_tokens.get(i).getKey().equals("national_identity_card")) {
                    this.identityToken = kyc_tokens.get(i).getValue();
                }
                if (kyc_tokens.get(i).getKey().equals("tax_id")) {
                    this.taxIdToken = kyc_tokens.get(i).getValue();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the SDK config from App.appContext with the given token and steps, then launches from
     * hostActivity; the result returns to onActivityResult carrying requestCode.
     */
    private void startOnfidoFlow(FlowStep[] flowSteps, String sdkToken, int requestCode) {
        OnfidoConfig onfidoConfig = OnfidoConfig.builder(App.appContext)
                .withSDKToken(sdkToken)
                .withCustomFlow(flowSteps)
                .build();

        onfidoClient.startActivityForResult(hostActivity, requestCode, onfidoConfig);
    }

    /**
     * Uploads the entries gathered by both stages; the callbacks update the UI only while the
     * fragment is added and has a host, so a response after detach changes nothing.
     */
    private void submitKyc() {
        verifiedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        try {
            UserApi uploadKyc = new UserApi();
            uploadKyc.saveOnfidoUploads(getContext(), submissionData, new ResultCallback() {
                @Override
                public void onSuccess(StatusResult statusResult) {
                    if (hostActivity != null && isAdded()) {
                        titleText.setText(getString(R.string.kyc_success_title));
                        titleText.setTextColor(getResources().getColor(R.color.green_dark));
                        subtitleText.setText(getString(R.string.kyc_success_message));
                        verifiedLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        HashMap<String, Object> event_props = new HashMap<>();
                        event_props.put("process", "successful");

                        AnalyticsHelper.trackEvent(getContext(), "KYC_Upload_Success", event_props);
                    }
                }

                @Override
                public void onFailure(StatusResult statusResult) {
                    if (hostActivity != null && isAdded()) {
                        HashMap<String, Object> event_props = new HashMap<>();
                        event_props.put("process", "failed");

                        AnalyticsHelper.trackEvent(getContext(), "KYC_Upload_Success", event_props);

                        showError(statusResult.message);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the client and flows are set up first, then the token fetch starts, then the
     * exit listener is attached to the button bound in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initOnfido();
        try {
            startKycFlow();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.putPref(App.kycSuccessKey, "true");
                hostActivity.onBackPressed();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result returns before Onfido sees it, so userExited is not called for it.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Any other result goes to the SDK handler, whose listener continues the chain according
        // to requestCode.
        super.onActivityResult(requestCode, resultCode, data);
        onfidoClient.handleActivityResult(resultCode, data, new Onfido.OnfidoResultListener() {
            @Override
            public void userCompleted(Captures captures) {
                // The first stage needs both document sides and a face capture; requireNonNull
                // stops the entry from being built when any of them is absent.
                if (requestCode == 1001) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("document_front",
                                buildDocumentJson(Objects.requireNonNull(captures.getDocument()).getFront(),
                                        "national_identity_card"));
                        jsonObject.put("document_back",
                                buildDocumentJson(Objects.requireNonNull(captures.getDocument()).getBack(),
                                        "national_identity_card"));
                        jsonObject.put("face",
                                buildFaceJson(Objects.requireNonNull(captures.getFace()),
                                        "national_identity_card"));
                        // Adds the identity entry to submissionData, e.g.
                        // {"document_front":{...},"document_back":{...},"face":{...}}.
                        submissionData.put(jsonObject);

                        HashMap<String, Object> event_props = new HashMap<>();
                        event_props.put("step", "Front Identity Card");
                        AnalyticsHelper.trackEvent(getContext(), "KYC_Step_Initiated", event_props);
                        event_props = new HashMap<>();
                        event_props.put("step", "Back Identity Card");

                        AnalyticsHelper.trackEvent(getContext(), "KYC_Step_Initiated", event_props);

                        HashMap<String, Object> selfieEventProps = new HashMap<>();
                        selfieEventProps.put("step", "NIC Photo");

                        AnalyticsHelper.trackEvent(getContext(), "KYC_Take_Selfie", selfieEventProps);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Launched even if building the entry failed, so the visa stage always follows
                    // a completed identity stage.
                    startOnfidoFlow(visaFlowSteps, taxIdToken, 1002);
                } else if (requestCode == 1002) {
                    // The second stage records only the visa front, typed "tax_id", and then
                    // starts the upload.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("document_front",
                                buildDocumentJson(Objects.requireNonNull(captures.getDocument()).getFront(),
                                        "tax_id"));
                        submissionData.put(jsonObject);

                        HashMap<String, Object> event_props = new HashMap<>();
                        event_props.put("step", "Tax ID");

                        AnalyticsHelper.trackEvent(getContext(), "KYC_Step_Initiated", event_props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    submitKyc();
                }
            }

            @Override
            public void userExited(ExitCode exitCode) {
                // Leaving the SDK is handled like the exit button: it calls App.putPref for
                // kycSuccessKey and goes back.
                App.putPref(App.kycSuccessKey, "true");
                hostActivity.onBackPressed();
            }

            @Override
            public void onError(OnfidoException e) {
                // The error is shown first; a restart hides it again through startKycFlow, and
                // once attemptCount reaches 3 it stays on screen.
                showError("Something went wrong. Reloading..");
                if (attemptCount < 3) {
                    try {
                        startKycFlow();
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host only when the context is an Activity, so hostActivity stays null for any
        // other context.
        if (context instanceof Activity) {
            this.hostActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parentView = inflater.inflate(R.layout.fragment_kyc_onfido, container, false);
        // Binds the views right after inflating, so onActivityCreated can use exitButton and the
        // layouts.
        bindViews(parentView);
        return parentView;
    }
}
