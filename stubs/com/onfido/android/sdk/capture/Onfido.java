// Stand-in for Onfido's capture client: starts the capture flow for a result and reads the captures that come back.
package com.onfido.android.sdk.capture;

import android.app.Activity;
import android.content.Intent;

import com.onfido.android.sdk.capture.errors.OnfidoException;
import com.onfido.android.sdk.capture.ui.options.FlowStep;
import com.onfido.android.sdk.capture.upload.Captures;
import com.onfido.android.sdk.capture.upload.Document;
import com.onfido.android.sdk.capture.upload.DocumentSide;
import com.onfido.android.sdk.capture.upload.Face;
import com.onfido.android.sdk.capture.upload.Side;

/**
 * The capture flow is an activity started for a result with {@link #ACTION_CAPTURE}, the SDK token
 * in {@link #EXTRA_SDK_TOKEN} and the steps (FlowStep.toString, in order) in
 * {@link #EXTRA_FLOW_STEPS}. Its result: RESULT_OK with the capture ids (and sides, FRONT or
 * BACK) in the EXTRA_DOCUMENT_* and EXTRA_FACE_ID extras; {@link #RESULT_ERROR} with a message in
 * {@link #EXTRA_ERROR}; any other code (e.g. {@link #RESULT_EXITED}) is the user leaving the flow.
 */
public class Onfido {

    public static final String ACTION_CAPTURE = "com.onfido.android.sdk.capture.action.CAPTURE";
    public static final String EXTRA_SDK_TOKEN = "onfido_sdk_token";
    public static final String EXTRA_FLOW_STEPS = "onfido_flow_steps";
    public static final String EXTRA_DOCUMENT_FRONT_ID = "onfido_document_front_id";
    public static final String EXTRA_DOCUMENT_FRONT_SIDE = "onfido_document_front_side";
    public static final String EXTRA_DOCUMENT_BACK_ID = "onfido_document_back_id";
    public static final String EXTRA_DOCUMENT_BACK_SIDE = "onfido_document_back_side";
    public static final String EXTRA_FACE_ID = "onfido_face_id";
    public static final String EXTRA_ERROR = "onfido_error";
    public static final int RESULT_EXITED = Activity.RESULT_FIRST_USER;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    Onfido() {
    }

    public void startActivityForResult(Activity activity, int requestCode, OnfidoConfig config) {
        FlowStep[] flowSteps = config.getFlowSteps();
        String[] steps = new String[flowSteps.length];
        for (int i = 0; i < flowSteps.length; i++) {
            steps[i] = flowSteps[i].toString();
        }
        Intent intent = new Intent(ACTION_CAPTURE);
        intent.putExtra(EXTRA_SDK_TOKEN, config.getSdkToken());
        intent.putExtra(EXTRA_FLOW_STEPS, steps);
        activity.startActivityForResult(intent, requestCode);
    }

    public void handleActivityResult(int resultCode, Intent intent, OnfidoResultListener listener) {
        if (resultCode == Activity.RESULT_OK) {
            Document document = null;
            Face face = null;
            if (intent != null && intent.hasExtra(EXTRA_DOCUMENT_FRONT_ID)) {
                document = new Document(
                        readSide(intent, EXTRA_DOCUMENT_FRONT_ID, EXTRA_DOCUMENT_FRONT_SIDE, Side.FRONT),
                        readSide(intent, EXTRA_DOCUMENT_BACK_ID, EXTRA_DOCUMENT_BACK_SIDE, Side.BACK));
            }
            if (intent != null && intent.hasExtra(EXTRA_FACE_ID)) {
                face = new Face(intent.getStringExtra(EXTRA_FACE_ID));
            }
            listener.userCompleted(new Captures(document, face));
        } else if (resultCode == RESULT_ERROR) {
            listener.onError(new OnfidoException(intent != null ? intent.getStringExtra(EXTRA_ERROR) : null));
        } else {
            listener.userExited(ExitCode.USER_LEFT_ACTIVITY);
        }
    }

    /**
     * Null when the id is missing; the side defaults to the one of the slot it was returned in.
     */
    private static DocumentSide readSide(Intent intent, String idKey, String sideKey, Side slot) {
        if (!intent.hasExtra(idKey)) {
            return null;
        }
        String side = intent.getStringExtra(sideKey);
        return new DocumentSide(intent.getStringExtra(idKey), side != null ? Side.valueOf(side) : slot);
    }

    public interface OnfidoResultListener {
        void userCompleted(Captures captures);

        void userExited(ExitCode exitCode);

        void onError(OnfidoException exception);
    }
}
