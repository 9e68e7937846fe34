/*
 * Shows a form for choosing a new password with a token passed in the fragment arguments, and
 * sends it to the server. onCreateView reads the token and clears two stored preferences, then
 * bindViews wires the buttons and shows the form. The reset button runs validateForm, which calls
 * submitNewPassword only when every check passes. submitNewPassword sends the request through
 * UserApi.resetPassword, and its callback moves the screen between the form, loader and success
 * panels through showState. The password fields are written by validateForm and read by
 * submitNewPassword, and m_authservice must exist before a submit, which onActivityCreated
 * ensures.
 */
package com.fentalin.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fentalin.App;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.FragmentHelper;
import com.fentalin.services.UserApi;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ResetPasswordFragment extends Fragment {

    /**
     * Three panels that showState keeps mutually exclusive: at most one of them is visible at a
     * time.
     */
    private LinearLayout formLayout;
    private RelativeLayout loaderLayout;
    private RelativeLayout successLayout;
    private TextInputEditText passwordInput;
    private TextInputEditText confirmPasswordInput;
    private Button resetButton;
    private Button loginButton;
    private ImageView backImg;

    /**
     * Null until onActivityCreated; it is only read from submitNewPassword, which runs on a button
     * click after that point.
     */
    private UserApi m_authservice;

    private String token = "";
    /**
     * Trimmed copies taken by validateForm at each click; submitNewPassword sends exactly these
     * values, not the live field text.
     */
    private String password = "";
    private String confirmPassword = "";

    private void hideKeyboard(View view) {
        // requireNonNull makes a missing input service fail here with a NullPointerException
        // instead of at the hide call.
        InputMethodManager inputMethodManager = Objects.requireNonNull(
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    private void bindViews(View v) {
        CoordinatorLayout coordinatorLayout = v.findViewById(R.id.reset_password_coordinator);
        formLayout = v.findViewById(R.id.rlForm);
        loaderLayout = v.findViewById(R.id.rlLoader);
        successLayout = v.findViewById(R.id.rlSuccessScreen);
        passwordInput = v.findViewById(R.id.edtEnterPassword);
        confirmPasswordInput = v.findViewById(R.id.edtConfirmPassword);
        resetButton = v.findViewById(R.id.btnResetPassword);
        loginButton = v.findViewById(R.id.btnLogin);
        backImg = v.findViewById(R.id.ivBack);

        // Starting in the form state hides the loader and success panels, whatever the layout
        // declares for them.
        showState(R.id.rlForm);
        passwordInput.requestFocus();
        showKeyboard();
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateForm();
            }
        });

        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, Object> eventData = new HashMap<>();
                        eventData.put("screen_name", "ResetPassword");
                        eventData.put("app_name", App.moengageAppName);
                        eventData.put("CTA", "Login");
                        AnalyticsHelper.trackEvent(getContext(), "Login_Clicked", eventData);
                        // If a fragment tagged "Resetpassword" is found, it is removed and the
                        // back stack is popped once before sign-in is added under the tag
                        // "signin".
                        Fragment resetFragment = MainActivity.fragmentManager.findFragmentByTag("Resetpassword");
                        if (resetFragment != null) {
                            FragmentTransaction ft = MainActivity.fragmentManager.beginTransaction();
                            ft.remove(resetFragment);
                            // commitAllowingStateLoss lets the removal go through even after the
                            // activity has saved its state, at the cost of the change being lost
                            // if that state is restored.
                            ft.commitAllowingStateLoss();
                            MainActivity.fragmentManager.popBackStack();
                        }
                        FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignInFragment(), "signin", true, true, false);

                    }
                });

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }


    /**
     * Hides the keyboard and shows the loader before the network call, so the form cannot be
     * submitted again while the request runs.
     */
    private void submitNewPassword() {
        hideKeyboard(resetButton);
        showState(R.id.rlLoader);

        Map<String, String> httpParams = new HashMap<>();
        httpParams.put("password", password);
        httpParams.put("password_confirmation", confirmPassword);
        httpParams.put("token", token);
        // The body has the keys password, password_confirmation and token, built from the fields
        // that validateForm captured.
        JSONObject payload =  new JSONObject(httpParams);
        m_authservice.resetPassword(getContext(), payload, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                showState(R.id.rlSuccessScreen);
            }

            @Override
            public void onFailure(StatusResult result) {
                try{
                    // Errors are drawn on the UI thread; the catch covers getActivity() returning
                    // null once the fragment has been detached.
                    getActivity().runOnUiThread(() -> {
                        // With no view or no result, nothing on screen changes.
                        if(getView() != null && result!=null){
                            CoordinatorLayout coordinatorLayout = getView()
                                    .findViewById(R.id.reset_password_coordinator);

                            String details = result.details;
                            showState(R.id.rlForm);

                            // Details that are empty, or made only of newlines, bring the form
                            // back with no snackbar.
                            if (details != null && !details.equals("")) {
                                // Newlines are dropped so the message fits one snackbar line, e.g.
                                // "Token expired\n" becomes "Token expired".
                                details = details.replace("\n", "");
                                if (details.equals("")) return;

                                Snackbar snackbar = Snackbar.make(coordinatorLayout, details, Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }
                    });
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the soft keyboard open even though no touch on the field asked for
        // it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The panel's own layout id serves as the state key; an id that matches none of the three
     * changes nothing.
     */
    private void showState(int state) {
        if (state == R.id.rlForm) {
            formLayout.setVisibility(View.VISIBLE);
            loaderLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);
        }
        else if (state == R.id.rlLoader) {
            formLayout.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);
        }
        else if (state == R.id.rlSuccessScreen) {
            formLayout.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The checks run in order, and only the first failure sets an error and focus on its field.
     * For example, "password1" fails the uppercase lookahead, "Pass word1" fails because [\S]
     * rejects the inner space, and "Passw0rd" passes.
     */
    private void validateForm() {
        confirmPassword = confirmPasswordInput.getText().toString().trim();
        // Trimming means a password made only of spaces counts as empty and gets "Enter password",
        // not the pattern message.
        password = passwordInput.getText().toString().trim();

        String passwordRegex = "(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[\\S]{8,}";                 // minimum 8 characters, 1 uppercase, 1 lowercase, 1 numeric
        Pattern passwordPattern = Pattern.compile(passwordRegex);
        Matcher passwordMatcher = passwordPattern.matcher(password);

        // The empty check comes before the pattern so that a blank field gets its own message.
        if (password.length() == 0) {
            passwordInput.requestFocus();
            passwordInput.setError("Enter password");
        } else if (!passwordMatcher.matches()) {
            passwordInput.requestFocus();
            passwordInput.setError(getResources().getString(R.string.password_regex_failure));
        } else if (confirmPassword.length() == 0) {
            confirmPasswordInput.requestFocus();
            confirmPasswordInput.setError("Enter confirm password");
        } else if (!password.equals(confirmPassword)) {
            confirmPasswordInput.requestFocus();
            confirmPasswordInput.setError("Create password and Confirm password does not match");
        } else {
            submitNewPassword();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        m_authservice = new UserApi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_resetpassword, container, false);
        try {
            // If getArguments() is null, the exception skips both removePref calls, and token
            // keeps its initial empty string.
            token = getArguments().getString("token");
            App.removePref(App.deepLinkActionKey);
            App.removePref(App.passwordChangeTokenKey);
        } catch (Exception e){
            //pass
        }
        // bindViews needs a context for the keyboard service, so without one the views are
        // returned unbound.
        if(getContext() != null) {
            bindViews(v);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The previous CurrentFragment value is moved into LastFragment before this screen names
        // itself; commit() writes each change synchronously.
        String currentFragment = App.prefs.getString("CurrentFragment", "");
        App.prefsEditor.putString("LastFragment", currentFragment).commit();
        App.prefsEditor.putString("CurrentFragment", "Resetpassword").commit();
    }
}
