/*
 * Verifies a token delivered through a deep link by sending it to one of three UserApi endpoints,
 * chosen by the "action" argument, and shows the outcome. onCreateView reads "token" and "action"
 * from the fragment arguments and calls App.removePref for the generic deep-link key and for the
 * key that matches the action. It then creates UserApi and calls initViews, which binds the views
 * and starts the matching request. Each request first shows the loader layout; its callback fills
 * the texts through showResult and switches to the result screen through showLayout.
 */
package com.fentalin.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fentalin.App;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.services.UserApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeeplinkVerifyFragment extends Fragment {

    /**
     * Created in onCreateView just before initViews, because the verify methods that initViews
     * starts call it straight away.
     */
    private UserApi verificationService;

    /**
     * The result screen is used for both success and failure; showLayout keeps it and loaderLayout
     * from being visible together.
     */
    private RelativeLayout successScreen;
    private RelativeLayout loaderLayout;

    private TextView messageText;
    private TextView subMessageText;

    private Button actionButton;
    private ImageView successIcon;

    /**
     * If getArguments() is null, the assignments in onCreateView throw before overwriting these,
     * so they stay empty, no action matches and no request is sent.
     */
    private String token = "";
    private String action = "";

    public DeeplinkVerifyFragment() {
    }

    /**
     * Binds every view first and then dispatches on action; an unrecognised or empty action sends
     * no request and leaves both layouts as inflated.
     */
    private void initViews(View view) {

        successScreen = view.findViewById(R.id.rlSuccessScreen);
        loaderLayout = view.findViewById(R.id.rlLoader);
        messageText = view.findViewById(R.id.tvMessage);
        subMessageText = view.findViewById(R.id.tvSubMessage);
        actionButton = view.findViewById(R.id.btnAction);
        successIcon = view.findViewById(R.id.ivSuccess);

        // Requests start only after all views are bound, since each verify method calls showLayout
        // at once and showResult from its callback.
        if (action.equals("verify_withdrawal_request")) {
            verifyWithdrawalRequest();
        } else if (action.equals("verify_set_withdrawal_password")) {
            verifySetWithdrawalPassword();
        } else if (action.equals("verify_unset_withdrawal_password")) {
            verifyUnsetWithdrawalPassword();
        }

        // The same handler serves success and failure: showResult changes only the label ("Done"
        // or "Back"), and both go back through the activity.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Shows one of the two layouts and hides the other; any id other than these two is ignored and
     * nothing changes.
     */
    private void showLayout(int layoutId) {
        if (layoutId == R.id.rlSuccessScreen) {
            successScreen.setVisibility(View.VISIBLE);
            loaderLayout.setVisibility(View.GONE);
        } else if (layoutId == R.id.rlLoader) {
            loaderLayout.setVisibility(View.VISIBLE);
            successScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the texts and picks the check icon with "Done" for success, or no icon with "Back" for
     * failure; it does not change layout visibility, so callers pair it with showLayout.
     */
    private void showResult(String msg, String submsg, boolean isSuccess) {
        messageText.setText(msg);
        subMessageText.setText(submsg);

        if (isSuccess) {
            successIcon.setVisibility(View.VISIBLE);
            actionButton.setText("Done");
            successIcon.setImageDrawable(successIcon.getResources().getDrawable(R.drawable.ic_baseline_check_circle_48));

        } else {
            successIcon.setVisibility(View.GONE);
            actionButton.setText("Back");
        }
    }

    private void verifySetWithdrawalPassword() {
        showLayout(R.id.rlLoader);

        // The body is a single-key JSON object, e.g. token "abc" becomes {"token":"abc"}.
        Map<String, String> config = new HashMap<>();
        config.put("token", token);

        JSONObject dataToSend = new JSONObject(config);
        verificationService.verifySetWithdrawalPassword(getContext(), dataToSend, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult status) {
                showResult("Success", "Your withdrawal password has been successfully verified.", true);
                showLayout(R.id.rlSuccessScreen);
            }

            @Override
            public void onFailure(StatusResult status) {
                // The failure path posts its work to the UI thread, and the catch covers the
                // NullPointerException raised when getActivity() returns null after the fragment
                // is detached.
                try {
                    getActivity().runOnUiThread(() -> {
                        // The result screen is shown before the checks, so with a null status or
                        // no view the user sees it with whatever texts it already holds.
                        showLayout(R.id.rlSuccessScreen);
                        if (getView() == null || status == null) {
                            return;
                        }

                        String failureDetails = status.details;
                        if (failureDetails != null) {
                            // Newlines are removed so the details fit on one line, e.g.
                            // "Token\nexpired" becomes "Tokenexpired".
                            failureDetails = failureDetails.replace("\n", "");
                            showResult("Failed", failureDetails, false);
                        } else {
                            showResult("Failed", "", false);
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as verifySetWithdrawalPassword but against the unset endpoint; the success text is
     * identical.
     */
    private void verifyUnsetWithdrawalPassword() {
        showLayout(R.id.rlLoader);

        Map<String, String> config = new HashMap<>();
        config.put("token", token);

        JSONObject dataToSend = new JSONObject(config);
        verificationService.verifyUnsetWithdrawalPassword(getContext(), dataToSend, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult status) {
                showResult("Success", "Your withdrawal password has been successfully verified.", true);
                showLayout(R.id.rlSuccessScreen);
            }

            @Override
            public void onFailure(StatusResult status) {
                try {
                    getActivity().runOnUiThread(() -> {
                        showLayout(R.id.rlSuccessScreen);
                        if (getView() == null || status == null) {
                            return;
                        }

                        String failureDetails = status.details;
                        if (failureDetails != null) {
                            failureDetails = failureDetails.replace("\n", "");
                            showResult("Failed", failureDetails, false);
                        } else {
                            showResult("Failed", "", false);
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow for a withdrawal request; it differs in the success message and in treating empty
     * details like null.
     */
    private void verifyWithdrawalRequest() {
        showLayout(R.id.rlLoader);

        Map<String, String> config = new HashMap<>();
        config.put("token", token);

        JSONObject dataToSend = new JSONObject(config);
        verificationService.verifyWithdrawalRequest(getContext(), dataToSend, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult status) {
                showResult("Success", "Your withdrawal request has been successfully verified and is under process.", true);
                showLayout(R.id.rlSuccessScreen);
            }

            @Override
            public void onFailure(StatusResult status) {
                try {
                    getActivity().runOnUiThread(() -> {
                        showLayout(R.id.rlSuccessScreen);
                        if (getView() == null || status == null) {
                            return;
                        }

                        String failureDetails = status.details;
                        // Empty details fall to the else branch, which shows the same empty
                        // sub-message the other branch would.
                        if (failureDetails != null && !failureDetails.equals("")) {
                            failureDetails = failureDetails.replace("\n", "");
                            showResult("Failed", failureDetails, false);
                        } else {
                            showResult("Failed", "", false);
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_deeplink_verify, container, false);

        // The try covers missing arguments and a null action; on an exception the remaining calls
        // are skipped, and fields keep whatever was assigned before the failure.
        try {
            token = getArguments().getString("token");
            action = getArguments().getString("action");

            // The action-specific key below is chosen with the same three action strings that
            // initViews dispatches on.
            App.removePref(App.deepLinkActionKey);

            if (action.equals("verify_withdrawal_request")) {
                App.removePref(App.verifyWithdrawalRequestKey);
            } else if (action.equals("verify_set_withdrawal_password")) {
                App.removePref(App.verifySetWithdrawalTokenKey);
            } else if (action.equals("verify_unset_withdrawal_password")) {
                App.removePref(App.verifyUnsetWithdrawalTokenKey);
            }
        } catch (Exception e) {
            // ignore
        }

        // Without a context no service is created and no view is bound, so the inflated layout is
        // returned untouched and no request is sent.
        if (getContext() != null) {
            verificationService = new UserApi();
            initViews(parentView);
        }

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The previous "CurrentFragment" must be read before it is overwritten, so it can be moved
        // to "LastFragment" and then replaced with "DeeplinkVerify".
        String lastFragment = App.prefs.getString("CurrentFragment", ""); // getting String
        App.prefsEditor.putString("LastFragment", lastFragment).commit();

        App.prefsEditor.putString("CurrentFragment", "DeeplinkVerify").commit();
    }
}
