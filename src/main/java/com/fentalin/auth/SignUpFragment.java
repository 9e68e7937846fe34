/*
 * Runs a two-step sign-up form: the first step collects first name, last name, email and password,
 * and the second collects country, phone number and an optional referral code. onCreate creates
 * the UserApi client and captures the host activity. onCreateView reads an incoming referral code,
 * binds every view and listener, then starts the country fetch that fills the country dropdown.
 * Each validator writes to its own error label and feeds the Next and Register buttons. Register
 * posts a JSON body through UserApi. On success it replaces this fragment with SignUpOtpFragment,
 * handing over the same values; on failure it returns to the first step with a snackbar.
 */
package com.fentalin.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fentalin.App;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.DocumentCallback;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.FileBundle;
import com.fentalin.model.StatusResult;
import com.fentalin.network.FormValidator;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.FormUtils;
import com.fentalin.services.FragmentHelper;
import com.fentalin.services.UserApi;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Fragment implements View.OnClickListener,
        View.OnKeyListener,View.OnFocusChangeListener {

    /**
     * Created in onCreate and used only by registerUser, so onCreate must run before any
     * registration attempt.
     */
    private UserApi authService;
    private View view;
    /**
     * Its dropdown adapter is set asynchronously by loadCountries, so until that fetch succeeds
     * the field has no suggestions.
     */
    private AutoCompleteTextView countryInput;
    private RelativeLayout rlForm, rlLoader;
    private EditText firstNameInput, lastNameInput, emailInput, phoneNoInput,referralCodeInput;
    private TextInputEditText passwordInput;
    private Button btnSignIn, btnBack, btnNext, btnRegister;
    private TextView phoneNoPrefix, tvFirstNameError, tvLastNameError, tvEmailError, tvPasswordError,
            tvPhoneNoError, tvCountryError;
    private LinearLayout layoutFirstScreen, layoutSecondScreen;
    /**
     * selectedCountry holds the full text of the picked dropdown item and is the key submitForm
     * looks up in countryNames. referralCode holds the value passed in the fragment arguments and
     * defaults to empty when none are given.
     */
    private String selectedCountry,referralCode="";
    /**
     * Parallel lists from the country fetch: the entry at index i of countryCodes belongs to the
     * name at index i of countryNames, and submitForm relies on that pairing.
     */
    private ArrayList<String> countryNames, countryCodes;
    private CoordinatorLayout coordinatorLayout;
    private ImageView ivBack;
    /**
     * Captured in onCreate and used later from network callbacks for runOnUiThread and the input
     * method service, where getActivity() could already return null.
     */
    private Activity activity;
    /**
     * Both are filled only when a dropdown item is picked: dialCode is the first word of the item
     * text and countryName is the rest. validateCountry and validatePhone read these rather than
     * the typed text.
     */
    private String countryName="",dialCode="";


    public SignUpFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Switching to sign-in waits 300 ms on the main looper, then logs the CTA event. It
        // removes and pops the "signup" fragment if present before adding SignInFragment under the
        // tag "signin".
        if (v.getId() == btnSignIn.getId()) {
            new Handler().postDelayed(() -> {
                HashMap<String, Object> eventParams = new HashMap<>();
                eventParams.put("screen_name", "SignUp");
                eventParams.put("app_name", App.moengageAppName);
                eventParams.put("CTA", "SIGNIN");
                AnalyticsHelper.trackEvent(getContext(), "Login_Clicked", eventParams);

                // The lookup goes through the shared static fragment manager in MainActivity, not
                // getParentFragmentManager(), so it finds this fragment by the tag it was added
                // under.
                Fragment fragment = MainActivity.fragmentManager.findFragmentByTag("signup");
                if (fragment != null) {
                    FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    // commitAllowingStateLoss lets the removal go through even if the activity
                    // state has already been saved during the 300 ms delay.
                    transaction.commitAllowingStateLoss();
                    MainActivity.fragmentManager.popBackStack();
                }
                FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignInFragment(),
                        "signin", true, true, false);
            },300);

        } else if (v.getId() == btnNext.getId()) {
            onNextClicked();
        } else if (v.getId() == btnBack.getId()) {

            HashMap<String, Object> eventParams = new HashMap<>();
            eventParams.put("screen_name", "Signup Second Screen");
            eventParams.put("app_name", App.moengageAppName);
            eventParams.put("CTA", "GO BACK");
            AnalyticsHelper.trackEvent(getContext(), "Signup_Go_Back_Clicked", eventParams);

            // Going back only swaps the layouts, after showFirstScreen's own delay. The typed
            // values and the chosen country stay in their fields.
            showFirstScreen();
        } else if (v.getId() == btnRegister.getId()) {
            onRegisterClicked();
        }
    }

    private void onRegisterClicked() {
        // Both validators run before either result is checked, so both error labels update in one
        // tap. Focus then goes to the first invalid field in form order, country before phone.
        boolean isCountryValid = validateCountry();
        boolean isPhoneValid = validatePhone();
        if (!isCountryValid) {
            countryInput.requestFocus();
        } else if (!isPhoneValid) {
            phoneNoInput.requestFocus();
        } else {
            submitForm();
        }
    }
    /**
     * Handles both the Next button and the Enter key on the password field (see onKey). The event
     * is logged before validation, so it counts every attempt, valid or not.
     */
    private void onNextClicked() {
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("screen_name", "Signup First Screen");
        eventParams.put("app_name", App.moengageAppName);
        eventParams.put("CTA", "NEXT");
        AnalyticsHelper.trackEvent(getContext(), "Signup_Next_Clicked", eventParams);

        // All four validators are called unconditionally so every error label is refreshed. The
        // if/else chain below then puts focus on the first failing field in on-screen order.
        boolean isFirstNameValid = validateFirstName();
        boolean isLastNameValid = validateLastName();
        boolean isEmailValid = validateEmail();
        boolean isPasswordValid = validatePassword();

        if (!isFirstNameValid) {
            firstNameInput.requestFocus();
        } else if (!isLastNameValid) {
            lastNameInput.requestFocus();
        } else if (!isEmailValid) {
            emailInput.requestFocus();
        } else if (!isPasswordValid) {
            passwordInput.requestFocus();
        } else {
            // The switch to the second step is posted 300 ms later on the main looper. It hides
            // Next and Sign In, shows Back, and focuses the country field so the dropdown is the
            // next input.
            new Handler().postDelayed(() -> {
                layoutFirstScreen.setVisibility(View.GONE);
                layoutSecondScreen.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
                btnSignIn.setVisibility(View.GONE);
                countryInput.requestFocus();
            },300);
        }
    }

    /**
     * Shows the loader, builds the JSON request body with a fixed "purpose" of "registration", and
     * hands it to UserApi. The loader is hidden again in whichever callback branch runs.
     * JSONException from put is declared, and submitForm catches it.
     */
    private void registerUser(String countryShortName, String email, String firstName,
                            String lastName, String password, String phoneNumber, String referralCode)
            throws JSONException {
        showLoader(true);
        JSONObject params = new JSONObject();
        params.put("country_short_name", countryShortName);
        params.put("email", email);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("password", password);
        params.put("phone_number", phoneNumber);
        params.put("referral", referralCode);
        params.put("purpose", "registration");
        authService.registerUser(getContext(), params, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                // Success needs a non-null result message and a host activity that is neither
                // finishing nor destroyed. Any other success result falls to the generic snackbar
                // branch below.
                if (result.message != null && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    // After 500 ms the loader is hidden and SignUpOtpFragment is built with the
                    // same eight values as the request body, under the same keys.
                    new Handler().postDelayed(() -> {
                        showLoader(false);
                        Fragment otpFragment = new SignUpOtpFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("country_short_name", countryShortName);
                        bundle.putString("email", email);
                        bundle.putString("first_name", firstName);
                        bundle.putString("last_name", lastName);
                        bundle.putString("password", password);
                        bundle.putString("phone_number", phoneNumber);
                        bundle.putString("referral", referralCode);
                        bundle.putString("purpose", "registration");
                        otpFragment.setArguments(bundle);

                        Fragment fragment = MainActivity.fragmentManager.findFragmentByTag("signup");
                        if (fragment != null) {
                            // The sign-up fragment is removed first. The back stack is popped
                            // immediately only when the manager has not saved its state, because
                            // popBackStackImmediate is not allowed after state is saved.
                            MainActivity.fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                            if (MainActivity.fragmentManager != null
                                    && !MainActivity.fragmentManager.isStateSaved()) {
                                MainActivity.fragmentManager.popBackStackImmediate();
                            }
                        }
                        // The OTP screen is added under the tag "signupVerify" into the same
                        // container this fragment used.
                        FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, otpFragment,
                                "signupVerify", true, true, false);
                    },500);
                } else {
                    // Uses the activity captured in onCreate to get onto the UI thread, since the
                    // callback thread is not known here.
                    activity.runOnUiThread(() -> {
                        showLoader(false);
                        Snackbar.make(coordinatorLayout,
                                "Something went wrong. Try after sometime.",
                                Snackbar.LENGTH_LONG).show();
                    });
                }
            }

            @Override
            public void onFailure(StatusResult result) {
                activity.runOnUiThread(() -> {
                    showLoader(false);
                    // Newlines are stripped from the server's details text so the same single-line
                    // string is both logged as error_message and shown in the snackbar.
                    String errorMessage = result.details;
                    errorMessage = errorMessage.replace("\n", "");
                    HashMap<String, Object> eventParams = new HashMap<>();
                    eventParams.put("error_message", errorMessage);
                    AnalyticsHelper.trackEvent(getContext(), "Signup_Form_Submit", eventParams);

                    // A failed registration always returns the user to the first step, whatever
                    // field the error refers to.
                    showFirstScreen();
                    Snackbar.make(coordinatorLayout, errorMessage,
                            Snackbar.LENGTH_LONG).show();

                });
            }
        });
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the soft keyboard open until it is hidden explicitly. hideKeyboard
        // does that before registering and when the back icon is tapped.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The loader and the form are always shown one at a time: true shows only the loader, and
     * false shows only the form.
     */
    private void showLoader(boolean status) {
        if (status) {
            rlLoader.setVisibility(View.VISIBLE);
            rlForm.setVisibility(View.GONE);
        } else {
            rlLoader.setVisibility(View.GONE);
            rlForm.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new client per fragment instance. onCreate runs before onCreateView, so authService
        // and activity are set before any listener can fire.
        authService = new UserApi();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        try {
            // A referral code passed in the arguments replaces the default. The two stored prefs
            // for the deep link action and referral code are then removed, which happens only when
            // the lookup did not throw. If there are no arguments the exception is swallowed and
            // referralCode keeps its initial value of an empty string.
            referralCode = getArguments().getString("referralCode");
            App.removePref(App.deepLinkActionKey);
            App.removePref(App.referralCodeKey);
        } catch (Exception e) {
            }

        // bindViews must run before loadCountries because the fetch callback sets the adapter on
        // countryInput.
        bindViews(view);
        loadCountries();
        return view;
    }

    private void submitForm() {
        try {
            // Maps the picked dropdown text to its code by index in the parallel lists. For
            // example, if selectedCountry is at index 3 of countryNames, the code is
            // countryCodes[3]. If the text is not in the list, indexOf returns -1, get throws, and
            // the outer catch shows the exception text in a toast.
            String countryShortName = countryCodes.get(countryNames.indexOf(selectedCountry));
            String email = emailInput.getText().toString();
            String firstName = firstNameInput.getText().toString();
            String lastName = lastNameInput.getText().toString();
            String password = passwordInput.getText().toString();
            String phoneNumber = phoneNoInput.getText().toString();
            // This local shadows the field of the same name: the value sent is whatever is in the
            // referral input now, which bindViews pre-filled from the field.
            String referralCode = referralCodeInput.getText().toString();
            try {
                    // The keyboard is hidden before the request starts so it does not cover the
                    // loader or the snackbar that follows.
                    hideKeyboard(btnRegister);
                    registerUser(countryShortName, email, firstName, lastName, password, phoneNumber,
                            referralCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

        } catch (Exception e) {
            Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showFirstScreen() {
        // The layout swap is posted 300 ms later, matching the delay used when moving forward.
        // Field contents and error labels are left as they are.
        new Handler().postDelayed(() -> {
            layoutFirstScreen.setVisibility(View.VISIBLE);
            layoutSecondScreen.setVisibility(View.GONE);
            btnNext.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.GONE);
            btnSignIn.setVisibility(View.VISIBLE);
        },300);

    }

    private void loadCountries() {
        FormUtils formUtils = new FormUtils();
        // Fetches the country list asynchronously. FileBundle's file names become the display
        // names and its file paths the matching codes, stored as parallel lists.
        formUtils.fetchCountries(getContext(), new DocumentCallback() {
            @Override
            public void onSuccess(FileBundle documents) {
                countryNames = documents.getFileNames();
                countryCodes = documents.getFilePaths();

                // The adapter is set only while the fragment still has a context and the name list
                // is non-null, so a late callback after detach changes no views.
                if (getContext() != null && countryNames != null) {
                    ArrayAdapter<String> countryList = new ArrayAdapter<>(getContext(),
                            android.R.layout.simple_list_item_1, countryNames);
                    countryInput.setAdapter(countryList);
                }
            }

            @Override
            public void onFailure(FileBundle documents) {
            }
        });
    }

    /**
     * Logs a per-field "entered" analytics event when a field loses focus while holding text.
     * Gaining focus, or leaving an empty field, logs nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        HashMap<String, Object> eventParams;
        switch (v.getId()){
            case R.id.first_name_input:
                if(!hasFocus && !firstNameInput.getText().toString().isEmpty()) {
                    eventParams=new HashMap<>();
                    eventParams.put("app_name",App.moengageAppName);
                    AnalyticsHelper.trackEvent(getContext(),"First_Name_Entered",eventParams);
                }
                break;
            case R.id.last_name_input:
                if(!hasFocus && !lastNameInput.getText().toString().isEmpty()) {
                    eventParams=new HashMap<>();
                    eventParams.put("app_name",App.moengageAppName);
                    AnalyticsHelper.trackEvent(getContext(),"Last_Name_Entered",eventParams);
                }
                break;
            case R.id.email_input:
                if(!hasFocus && !emailInput.getText().toString().isEmpty()) {
                    eventParams=new HashMap<>();
                    eventParams.put("app_name",App.moengageAppName);
                    AnalyticsHelper.trackEvent(getContext(),"Signup_Email_Entered",eventParams);
                }
                break;
            case R.id.password_input:
                if(!hasFocus && !passwordInput.getText().toString().isEmpty()) {
                    eventParams=new HashMap<>();
                    eventParams.put("app_name",App.moengageAppName);
                    AnalyticsHelper.trackEvent(getContext(),"Signup_Password_Entered",eventParams);
                }
                break;
            case R.id.phone_no_input:
                if(!hasFocus && !phoneNoInput.getText().toString().isEmpty()) {
                    eventParams=new HashMap<>();
                    eventParams.put("app_name",App.moengageAppName);
                    AnalyticsHelper.trackEvent(getContext(),"Signup_Phone_No_Entered",eventParams);
                }
                break;
            case R.id.referral_code_input:
                if(!hasFocus && !referralCodeInput.getText().toString().isEmpty()) {
                    eventParams=new HashMap<>();
                    eventParams.put("app_name",App.moengageAppName);
                    AnalyticsHelper.trackEvent(getContext(),"Signup_Referral_Code_Entered",eventParams);
                }
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupCountryListeners() {
        // Picking an item splits its text at spaces into a dial code and a name. For "+1 United
        // States", dialCode becomes "+1" and countryName and the field text become "United States
        // " (with a trailing space from the loop), while selectedCountry keeps the full "+1 United
        // States".
        countryInput.setOnItemClickListener((parent, itemView, position, id) -> {
            String fullName = ((TextView) itemView).getText().toString();
            phoneNoPrefix.setVisibility(View.VISIBLE);
            selectedCountry = fullName;
            String[] splitWords = fullName.split(" ");
            StringBuilder sb = new StringBuilder();
            for(int i=1; i< splitWords.length;i++){
                sb.append(splitWords[i]);
                sb.append(" ");
            }
            dialCode=fullName.split(" ")[0];
            countryName=sb.toString();
            // Overwriting the field with the name alone means selectedCountry, not the field text,
            // is what submitForm later matches against countryNames.
            countryInput.setText(sb);
            ((TextView) view.findViewById(R.id.phone_no_prefix)).setText(fullName.split(" ")[0]);
            // Focus moves straight to the phone field, and the country check runs at once so any
            // earlier country error is cleared.
            phoneNoInput.requestFocus();
            validateCountry();
            HashMap<String,Object> eventParams = new HashMap<>();
            eventParams.put("app_name",App.moengageAppName);
            AnalyticsHelper.trackEvent(getContext(),"Signup_Country_Entered",eventParams);
        });
        countryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the country field hides the dial code prefix in front of the phone
                // input.
                if (countryInput.getText().length() == 0) {
                    phoneNoPrefix.setVisibility(View.GONE);
                    phoneNoPrefix.setText("");
                }
            }
        });
    }

    private boolean validateCountry() {
        // FormValidator returns an empty string for valid input and an error message otherwise.
        // Every validator in this class follows the same pattern. The check is on countryName, so
        // a typed but never picked country is judged by the last picked value.
        String message = FormValidator.validateCountry(countryName);

        if (message.isEmpty()) {
            // The label is cleared only when it currently shows text, which avoids needless view
            // updates on each keystroke.
            if (!tvCountryError.getText().toString().isEmpty()) {
                tvCountryError.setText("");
                tvCountryError.setVisibility(View.GONE);
            }
            return true;
        }

        // Focus moves and the label is rewritten only when the message differs from what is shown.
        // Repeated calls with the same error, such as on each keystroke, do not pull focus again.
        if (!tvCountryError.getText().toString().equals(message)) {
            countryInput.requestFocus();
            tvCountryError.setVisibility(View.VISIBLE);
            tvCountryError.setText(message);
        }
        return false;
    }

    private boolean validatePhone() {
        // The number is validated together with the dial code taken from the picked country, so
        // the same digits can pass or fail depending on the country chosen.
        String message = FormValidator.validatePhoneNumber(phoneNoInput.getText().toString(), dialCode);
        if (message.isEmpty()) {
            if (!tvPhoneNoError.getText().toString().isEmpty()) {
                tvPhoneNoError.setText("");
                tvPhoneNoError.setVisibility(View.GONE);
            }
            return true;
        }
        if (!tvPhoneNoError.getText().toString().equals(message)) {
            HashMap<String, Object> eventParams = new HashMap<>();
            // The logged error_message is a fixed resource string, not the validator's message,
            // and it is logged only when the shown error changes.
            eventParams.put("error_message", getResources().getString(R.string.phone_regex_failure));
            AnalyticsHelper.trackEvent(getContext(), "Signup_Form_Submit", eventParams);
            phoneNoInput.requestFocus();
            tvPhoneNoError.setVisibility(View.VISIBLE);
            tvPhoneNoError.setText(message);
        }
        return false;
    }

    private boolean validateFirstName() {
        // Same pattern as validateCountry: an empty message means valid. A new message focuses the
        // field and shows the label.
        String message = FormValidator.validateFirstName(firstNameInput.getText().toString());
        if (message.isEmpty()) {
            if (!tvFirstNameError.getText().toString().isEmpty()) {
                tvFirstNameError.setText("");
                tvFirstNameError.setVisibility(View.GONE);
            }
            return true;
        }
        if (!tvFirstNameError.getText().toString().equals(message)) {
            firstNameInput.requestFocus();
            tvFirstNameError.setVisibility(View.VISIBLE);
            tvFirstNameError.setText(message);
        }
        return false;
    }

    private boolean validateLastName() {
        // Same empty-means-valid pattern, applied to the last name text.
        String message = FormValidator.validateLastName(lastNameInput.getText().toString());
        if (message.isEmpty()) {
            if (!tvLastNameError.getText().toString().isEmpty()) {
                tvLastNameError.setText("");
                tvLastNameError.setVisibility(View.GONE);
            }
            return true;
        }
        if (!tvLastNameError.getText().toString().equals(message)) {
            lastNameInput.requestFocus();
            tvLastNameError.setVisibility(View.VISIBLE);
            tvLastNameError.setText(message);
        }
        return false;
    }

    private boolean validateEmail() {
        // Besides showing the error, a changed email error logs a Signup_Form_Submit event with a
        // fixed resource message.
        String message = FormValidator.validateEmail(emailInput.getText().toString());
        if (message.isEmpty()) {
            if (!tvEmailError.getText().toString().isEmpty()) {
                tvEmailError.setText("");
                tvEmailError.setVisibility(View.GONE);
            }
            return true;
        }
        if (!tvEmailError.getText().toString().equals(message)) {
            emailInput.requestFocus();
            tvEmailError.setVisibility(View.VISIBLE);
            tvEmailError.setText(message);
            HashMap<String, Object> eventParams = new HashMap<>();
            eventParams.put("error_message", getResources().getString(R.string.valid_email));
            AnalyticsHelper.trackEvent(getContext(), "Signup_Form_Submit", eventParams);
        }
        return false;
    }

    private boolean validatePassword() {
        // A changed password error logs two events: Signup_Form_Submit with error_message, and
        // Signup_Password_Entered with the same text under the key error_msg.
        String message = FormValidator.validatePassword(passwordInput.getText().toString());
        if (message.isEmpty()) {
            if (!tvPasswordError.getText().toString().isEmpty()) {
                tvPasswordError.setText("");
                tvPasswordError.setVisibility(View.GONE);
            }
            return true;
        }
        if (!tvPasswordError.getText().toString().equals(message)) {
            passwordInput.requestFocus();
            tvPasswordError.setVisibility(View.VISIBLE);
            tvPasswordError.setText(message);
            HashMap<String, Object> eventParams = new HashMap<>();
            eventParams.put("error_message", getResources().getString(R.string.password_regex_failure));
            AnalyticsHelper.trackEvent(getContext(), "Signup_Form_Submit", eventParams);

            HashMap<String, Object> passwordEnteredParams = new HashMap<>();
            passwordEnteredParams.put("error_msg", getResources().getString(R.string.password_regex_failure));
            AnalyticsHelper.trackEvent(getContext(), "Signup_Password_Entered", passwordEnteredParams);

        }
        return false;
    }

    /**
     * Looks up all views, hides the error labels and loader, focuses the first name field, and
     * wires click, focus, key and text listeners. The referral field is pre-filled from the
     * incoming code.
     */
    private void bindViews(View view) {
        countryInput = view.findViewById(R.id.country_input);
        rlForm = view.findViewById(R.id.rlForm);
        rlLoader = view.findViewById(R.id.rlLoader);
        // Called as soon as the two containers are found, so the form, not the loader, is visible
        // from the start.
        showLoader(false);

        firstNameInput = view.findViewById(R.id.first_name_input);
        lastNameInput = view.findViewById(R.id.last_name_input);
        emailInput = view.findViewById(R.id.email_input);
        passwordInput = view.findViewById(R.id.password_input);
        phoneNoInput = view.findViewById(R.id.phone_no_input);
        referralCodeInput = view.findViewById(R.id.referral_code_input);

        tvEmailError = view.findViewById(R.id.tvEmailError);
        tvPasswordError = view.findViewById(R.id.tvPasswordError);
        tvFirstNameError = view.findViewById(R.id.tvFirstNameError);
        tvLastNameError = view.findViewById(R.id.tvLastNameError);
        tvPhoneNoError = view.findViewById(R.id.tvPhoneNumberError);
        tvCountryError = view.findViewById(R.id.tvCountryNameError);

        tvEmailError.setVisibility(View.GONE);
        tvPasswordError.setVisibility(View.GONE);
        tvFirstNameError.setVisibility(View.GONE);
        tvLastNameError.setVisibility(View.GONE);
        tvPhoneNoError.setVisibility(View.GONE);
        tvCountryError.setVisibility(View.GONE);

        // The first name field gets focus before the keyboard is forced open, so typing starts
        // there.
        firstNameInput.requestFocus();
        showKeyboard();
    firstNameInput.setOnFocusChangeListener(this);
    lastNameInput.setOnFocusChangeListener(this);
    emailInput.setOnFocusChangeListener(this);
    passwordInput.setOnFocusChangeListener(this);
    phoneNoInput.setOnFocusChangeListener(this);
    referralCodeInput.setOnFocusChangeListener(this);

    // Pre-fills the referral field only for a non-empty code. submitForm later reads the field, so
    // the user can still edit or clear it.
    if(!referralCode.isEmpty()){
        referralCodeInput.setText(referralCode);
    }

        ivBack = view.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(ivBack);
                // The back icon hides the keyboard, then delegates to the activity's normal back
                // handling instead of switching steps inside the form.
                getActivity().onBackPressed();
            }
        });
        // Only the password field gets the key listener, so Enter there acts as Next on the first
        // step.
        passwordInput.setOnKeyListener(this);
        btnSignIn = view.findViewById(R.id.sign_in);
        btnBack = view.findViewById(R.id.back_btn);
        btnNext = view.findViewById(R.id.next_btn);
        btnRegister = view.findViewById(R.id.register);
        phoneNoPrefix = view.findViewById(R.id.phone_no_prefix);

        btnSignIn.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnRegister.setOnClickListener(this);

        layoutFirstScreen = view.findViewById(R.id.forgot_first_scr);
        layoutSecondScreen = view.findViewById(R.id.forgot_second_scr);
        coordinatorLayout = view.findViewById(R.id.sign_up_coord);

        setupCountryListeners();

        // The text watchers here validate on every change but skip an empty field. Clearing a
        // field does not run its validator, so its label keeps whatever it last showed until the
        // field is validated again.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {

                } else {
                    validateEmail();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {

                } else {
                    validatePassword();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        firstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {

                } else {
                    validateFirstName();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        lastNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {

                } else {
                    validateLastName();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Phone changes are re-validated live against the current dialCode, which is empty until a
        // country is picked.
        phoneNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {

                } else {
                    validatePhone();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on the key-down of Enter and consumes it, so the key-up and any other key pass
        // on to the field unchanged.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            onNextClicked();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shifts the stored current screen name into LastFragment, then records this screen as
        // current. commit() writes each change synchronously.
        String currentFragment = App.prefs.getString("CurrentFragment", "");
        App.prefsEditor.putString("LastFragment", currentFragment).commit();
        App.prefsEditor.putString("CurrentFragment", "SignUp").commit();
    }
}
