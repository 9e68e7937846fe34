/*
 * Shows the screen that follows an accepted reset OTP, with sign-in, sign-up and back controls.
 * Each of the two navigation buttons waits 500 ms, removes this fragment by the tag
 * "ForgotPasswordVerify" from the static MainActivity.fragmentManager, pops the back stack and
 * then adds the target screen. Sign-in also logs an analytics event first. onResume moves the
 * previous CurrentFragment preference into LastFragment before writing this screen's name.
 */
package com.fentalin.auth;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fentalin.App;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.FragmentHelper;

import java.util.HashMap;

public class ForgotPasswordVerifyFragment extends Fragment {
    private Button signInButton;
    private Button signUpButton;
    private ImageView backButton;

    /**
     * The ids must exist in fragment_signup_verifiy, or the setOnClickListener calls throw
     * NullPointerException.
     */
    private void bindViews(View parentView) {
        signInButton = parentView.findViewById(R.id.sign_in);
        signUpButton = parentView.findViewById(R.id.signUp);
        backButton = parentView.findViewById(R.id.ivBack);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // new Handler() posts to the main Looper here because onClick runs on the UI
                // thread. A second tap within 500 ms queues a second navigation.
                new Handler().postDelayed(() -> {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("screen_name", "ForgotPasswordEmailVerify");
                    map.put("app_name", App.moengageAppName);
                    map.put("CTA", "SIGN IN");
                    AnalyticsHelper.trackEvent(getContext(), "Login_Clicked", map);
                    // The tag must match the one used when this fragment was added. If it is not
                    // found, nothing is removed or popped, and the sign-in screen is added on top.
                    Fragment forgot_frg_verify = MainActivity.fragmentManager.findFragmentByTag("ForgotPasswordVerify");
                    if (forgot_frg_verify != null) {
                        FragmentTransaction trns_verify_forgot = MainActivity.fragmentManager.beginTransaction();
                        trns_verify_forgot.remove(forgot_frg_verify);
                        trns_verify_forgot.commitAllowingStateLoss();
                        MainActivity.fragmentManager.popBackStack();
                    }
                    FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignInFragment(), "signin", true, true, false);
                }, 500);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(() -> {
                    // Same sequence as sign-in but without the analytics event, ending with the
                    // sign-up screen under the tag "signup".
                    Fragment forgot_frg_verify = MainActivity.fragmentManager.findFragmentByTag("ForgotPasswordVerify");
                    if (forgot_frg_verify != null) {
                        FragmentTransaction trns_verify_forgot = MainActivity.fragmentManager.beginTransaction();
                        trns_verify_forgot.remove(forgot_frg_verify);
                        trns_verify_forgot.commitAllowingStateLoss();
                        MainActivity.fragmentManager.popBackStack();
                    }
                    FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignUpFragment(),
                            "signup", true, true, false);
                }, 500);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves back handling to the host activity and its back stack.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_verifiy, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads CurrentFragment before overwriting it, so LastFragment gets the screen shown
        // before this one.
        App.prefsEditor.putString("LastFragment", App.prefs.getString("CurrentFragment", "")).commit();
        App.prefsEditor.putString("CurrentFragment", "ForgotPasswordVerify").commit();
    }
}
