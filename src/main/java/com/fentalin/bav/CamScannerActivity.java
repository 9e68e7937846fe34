/*
 * Lets a user attach a photo or file of a bank document, request an OTP, and submit the account
 * details with that OTP for verification, switching among six overlaid screens in one layout.
 * onCreate calls initViews, which reads the account extras, wires the listeners and at once opens
 * the camera or gallery chosen by uploadFrom. onActivityResult stores the chosen file in
 * selectedFileUri and shows a preview. The submit button runs validateAndSubmit and then
 * requestOtp, and the OTP button runs verifyBankAccount, whose server reply picks the review,
 * pending or OTP screen. showLayout changes the visible screen and records it in currentLayoutId,
 * which onBackPressed reads to decide whether to finish, go back to the document screen or ask
 * before exiting.
 */
package com.fentalin.bav;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.network.FileUtils;
import com.fentalin.network.ImageUtils;
import com.fentalin.services.UserApi;
import com.fentalin.services.UserSession;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CamScannerActivity extends AppCompatActivity {
    /**
     * Temp file the camera writes into; captureImage sets it, and it becomes selectedFileUri when
     * the capture returns OK.
     */
    private File photoFile;
    AlertDialog.Builder sourceDialog;
    /**
     * URI of the chosen document, taken from the gallery result or from photoFile; the preview,
     * the size check and the upload body all read it.
     */
    private Uri selectedFileUri;
    private ImageView previewImage;
    private Button btnTryAgain, btnSubmit, btnOtpSubmit, btnOkay;
    private RelativeLayout mainContainer, documentDetailsLayout, progressBarLayout, bankVerifyReviewLayout, bankVerifyPendingLayout, otpFormLayout;
    private LinearLayout fullscreenImageLayout;
    private EditText otpEditText;
    private TextView resendOtpText, resendTimerText, resendHelperText, subtitleText;
    private ImageView ivBack, ivFullscreenBack, ivBackCamScanner, fullscreenImage;
    private UserApi bankApiService;
    /**
     * The account fields start as empty strings, so the isEmpty check on bankId and the JSON puts
     * still work when an extra is absent; otpType and phoneNumber stay null until they are set.
     */
    private String accountNumber = "", ifsc = "", bankId = "", otpType, phoneNumber;
    String[] sourceOptions = {"Take new photo", "Select from gallery"};
    /**
     * uploadFrom is the source index, 0 for the camera and 1 for the gallery, in the same order as
     * sourceOptions. resendCount counts taps on the resend link and is read when a resend
     * countdown ends.
     */
    private int uploadFrom, resendCount = 0;
    private String otp = "";
    /**
     * Id of the screen last passed to showLayout; onBackPressed switches on it.
     */
    int currentLayoutId;
    /**
     * Flips on every tap of the fullscreen preview, so taps alternate between the stretched view
     * and natural size.
     */
    private boolean isFullscreen = false;
    private String TAG = CamScannerActivity.class.getSimpleName();
    /**
     * The two request codes tell the onActivityResult branches apart, so they must differ.
     */
    private int galleryRequestCode = 100;
    int captureRequestCode = 1;


    /**
     * Starts the camera app with photoFile as its output target. If no app handles the capture
     * intent, or building the URI throws, the user goes back to the document screen with a toast.
     * If createImageFile throws, the assignment doesn't happen and photoFile keeps its earlier
     * value; when that value is null, no intent is started.
     */
    private void captureImage() {
        Log.v(TAG, "captureImage() called");
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (photoFile != null) {
                    Uri photoURI;
                    // The authority string must match a FileProvider the app declares, or
                    // getUriForFile throws and the outer catch shows the exception's message.
                    photoURI = FileProvider.getUriForFile(this, "com.fentalin.provider", photoFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    // Write permission on the output URI is added explicitly only on API 21 and
                    // below.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    startActivityForResult(captureIntent, captureRequestCode);
                }
            } catch (Exception e) {
                showToast(e.getMessage().toString());
                showLayout(R.id.rlDocumentDetails);
            }
        } else {
            showLayout(R.id.rlDocumentDetails);
            showToast("Something went wrong!");
        }
    }

    /**
     * Creates a .jpg in the app's own external Pictures folder, named JPEG_ plus the timestamp and
     * an underscore. createTempFile inserts random characters between that prefix and the suffix,
     * so two captures in the same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        String imageFileName = "JPEG_" + timeStamp + "_";
        return File.createTempFile(
                imageFileName,
                ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        );
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the resolver's MIME type for selectedFileUri to an extension such as pdf or jpg.
     * selectedFileUri must be set before this is called, and callers compare the result with
     * literal extensions, so they must allow for null.
     */
    private String getFileExtension() {
        ContentResolver cr = getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(cr.getType(selectedFileUri));
    }

    /**
     * Reads the account extras, finds every view, shows the document screen, launches the source
     * chosen by uploadFrom and then wires the listeners. It must run after setContentView, because
     * it looks up every view in the layout.
     */
    private void initViews() {
        if (getIntent().hasExtra("accountNumber")) {
            accountNumber = getIntent().getStringExtra("accountNumber");
        }
        if (getIntent().hasExtra("ifsc")) {
            ifsc = getIntent().getStringExtra("ifsc");
        }
        if (getIntent().hasExtra("bankId")) {
            bankId = getIntent().getStringExtra("bankId");
        }
        if (getIntent().hasExtra("phoneNumber")) {
            phoneNumber = getIntent().getStringExtra("phoneNumber");
        }
        // Without this extra, uploadFrom keeps its default of 0, so the camera opens.
        if (getIntent().hasExtra("uploadFrom")) {
            uploadFrom = getIntent().getIntExtra("uploadFrom", 0);
        }
        bankApiService = new UserApi();
        btnTryAgain = findViewById(R.id.btnTryAgain);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnOtpSubmit = findViewById(R.id.btnOtpSubmit);
        btnOkay = findViewById(R.id.btnOkay);
        previewImage = findViewById(R.id.imageView);
        ivBack = findViewById(R.id.ivBack);
        ivFullscreenBack = findViewById(R.id.ivFullscreenBack);
        ivBackCamScanner = findViewById(R.id.ivBackCamScanner);
        fullscreenImage = findViewById(R.id.ivDocuments);
        documentDetailsLayout = findViewById(R.id.rlDocumentDetails);
        progressBarLayout = findViewById(R.id.rlProgressBar);
        bankVerifyPendingLayout = findViewById(R.id.rlBankVerifyPending);
        bankVerifyReviewLayout = findViewById(R.id.rlBankVerifyReview);
        otpFormLayout = findViewById(R.id.rlOtpForm);
        fullscreenImageLayout = findViewById(R.id.rlFullscreenImage);
        mainContainer = findViewById(R.id.rlMainContainer);
        resendOtpText = findViewById(R.id.tvResendPhoneOtp);
        resendTimerText = findViewById(R.id.tvResendPhoneOtpTimer);
        resendHelperText = findViewById(R.id.tvResendOtpHelperText);
        subtitleText = findViewById(R.id.tvSubtitle);
        otpEditText = findViewById(R.id.edtOtp);

        // Called only after all six screen layouts above are found, because showLayout changes the
        // visibility of each of them.
        showLayout(R.id.rlDocumentDetails);

        // otpType decides how showLayout sets up the OTP screen; if reading it throws, it stays
        // null.
        try {
            otpType = UserSession.getAuthenticationVia();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The chooser writes the tapped index into uploadFrom. After a retry from the gallery,
        // later preview taps treat the file as a gallery pick.
        sourceDialog = new AlertDialog.Builder(this);
        sourceDialog.setItems(sourceOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                uploadFrom = which;
                openSelectedSource();
            }
        });

        // Opens the camera or gallery right away, before the user does anything on the document
        // screen.
        openSelectedSource();

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sourceDialog.show();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.rlDocumentDetails);
            }
        });

        ivFullscreenBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayout(R.id.rlDocumentDetails);
            }
        });

        ivBackCamScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        // Switches to the fullscreen screen first, even when no file is chosen yet. It then loads
        // the bitmap only for camera captures, or for gallery files whose extension is known and
        // is not pdf.
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLayout(R.id.rlFullscreenImage);
                if (selectedFileUri == null) return;
                String extension = getFileExtension();
                // For example, uploadFrom 1 with extension pdf skips loading and leaves the screen
                // without a new image. uploadFrom 0 always loads, since createImageFile always
                // makes a .jpg.
                if (uploadFrom == 0 || (uploadFrom == 1 && extension != null && !extension.equals("pdf"))) {
                    // A click handler already runs on the main thread, so runOnUiThread runs this
                    // block at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = null;
                            try {
                                // If loading throws, bitmap stays null and setImageBitmap clears
                                // the view.
                                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedFileUri);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fullscreenImage.setImageBitmap(bitmap);

                            // Toggle between the natural size and a stretched fullscreen view
                            if (isFullscreen) {
                                Toast.makeText(getApplicationContext(), "NORMAL SIZE!", Toast.LENGTH_LONG).show();
                                fullscreenImage.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                fullscreenImage.setAdjustViewBounds(true);
                                isFullscreen = false;
                            } else {
                                Toast.makeText(getApplicationContext(), "FULLSCREEN!", Toast.LENGTH_LONG).show();
                                fullscreenImage.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                fullscreenImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                isFullscreen = true;
                            }
                        }
                    });
                }
            }
        });

        resendOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count goes up before the request, so the timer that resendOtp starts sees
                // the new value when it ends.
                resendCount++;
                try {
                    resendOtp();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        btnOtpSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The OTP must be exactly six characters after trimming. For example, "12345"
                    // gets the second toast and no request is sent.
                    otp = otpEditText.getText().toString().trim();
                    if (otp.length() == 0) {
                        Toast.makeText(CamScannerActivity.this, "Enter email otp", Toast.LENGTH_SHORT).show();
                    } else if (otp.length() != 6) {
                        Toast.makeText(CamScannerActivity.this, "Enter correct email otp", Toast.LENGTH_SHORT).show();
                    } else {
                        verifyBankAccount();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends an explicit broadcast with action profile to MainActivity.BAVListener
                // before the activity closes.
                sendBroadcast(new Intent(CamScannerActivity.this, MainActivity.BAVListener.class).setAction("profile"));
                finish();
            }
        });
    }

    /**
     * Asks before leaving. The dialog can't be dismissed with back or by tapping outside, so only
     * Yes, which finishes, or No, which closes the dialog, ends it.
     */
    private void showExitDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.exit_dialog_title));
        builder.setMessage(getResources().getString(R.string.exit_bav_message));
        builder.setPositiveButton("Yes", (dialog, which) -> finish());
        builder.setNegativeButton("No", null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Puts the resend area back into its 30 second countdown, restarts the timer and asks for a
     * new OTP with the same body requestOtp sends. On success, only a null message is reported. On
     * failure, the details text is shown with newlines removed, or its message field when details
     * parses as a JSON object.
     */
    private void resendOtp() throws JSONException {
        resendHelperText.setText("Didn’t receive SMS? Resend in ");
        resendOtpText.setVisibility(View.GONE);
        resendTimerText.setVisibility(View.VISIBLE);
        resendTimerText.setText("30s");
        startResendTimer();

        JSONObject bankAccountJson = new JSONObject();
        bankAccountJson.put("account_number", accountNumber);
        bankAccountJson.put("ifsc", ifsc);
        if (!bankId.isEmpty()) {
            bankAccountJson.put("id", bankId);
        }

        bankApiService.requestBankAddOtp(this, bankAccountJson, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                if (result.message == null) {
                    runOnUiThread(() -> {
                        Snackbar.make(mainContainer, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG).show();
                    });
                }
            }

            @Override
            public void onFailure(StatusResult result) {
                runOnUiThread(() -> {
                    String serverMessage = result.details;
                    serverMessage = serverMessage.replace("\n", "");
                    JSONObject jsonError = null;
                    try {
                        // Parses the untouched details, not the stripped copy. When parsing fails,
                        // jsonError stays null and the stripped text is shown.
                        jsonError = new JSONObject(result.details);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonError != null) {
                        try {
                            // If the JSON has no message key, serverMessage keeps the stripped
                            // details text.
                            serverMessage = jsonError.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Snackbar.make(mainContainer, serverMessage, Snackbar.LENGTH_LONG).show();
                });
            }
        });

    }

    // 0 takes a new photo, 1 picks a file from the gallery
    private void openSelectedSource() {
        // Any value other than 0 or 1 starts nothing.
        switch (uploadFrom) {
            case 0:
                captureImage();
                break;
            case 1:
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("*/*");
                startActivityForResult(intent, galleryRequestCode);
        }
    }

    /**
     * Returns to the document screen on the main thread. When details is null, only the screen
     * changes and no Snackbar appears.
     */
    private void showServerMessage(final StatusResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLayout(R.id.rlDocumentDetails);
                String serverMessage = result.details;
                if (serverMessage != null) {
                    serverMessage = serverMessage.replace("\n", "");
                    Snackbar.make(mainContainer, serverMessage, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Counts down 30 seconds in one-second ticks and writes the whole seconds left; for example,
     * 12500 ms left shows 12s by integer division. When it ends, the resend link reappears in
     * orange unless there have been more than three resends.
     */
    private void startResendTimer() {
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                resendTimerText.setText(millisUntilFinished / 1000 + "s");
            }

            public void onFinish() {
                // resendCount reaches 4 only after a fourth tap, and from then on the link stays
                // hidden, so a user can resend at most four times.
                if (resendCount > 3) {
                    resendHelperText.setText("Didn’t receive SMS? Resend in 30s");
                    resendTimerText.setVisibility(View.GONE);
                    resendOtpText.setVisibility(View.GONE);
                } else {
                    resendHelperText.setText("Didn’t receive SMS? ");
                    resendTimerText.setVisibility(View.GONE);
                    resendOtpText.setVisibility(View.VISIBLE);
                    resendOtpText.setTextColor(Color.parseColor("#F96B0A"));
                    resendOtpText.setText("Resend in 30s");
                }
            }
        }.start();
    }

    /**
     * Shows the progress screen and asks the server to send an OTP for the account, adding bankId
     * as id only when it is non-empty. Success moves to the OTP form; failure goes back to the
     * document screen with the server's details.
     */
    private void requestOtp() throws JSONException {
        showLayout(R.id.rlProgressBar);
        JSONObject bankAccountJson = new JSONObject();
        bankAccountJson.put("account_number", accountNumber);
        bankAccountJson.put("ifsc", ifsc);
        if (!bankId.isEmpty())
            bankAccountJson.put("id", bankId);

        bankApiService.requestBankAddOtp(this, bankAccountJson, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                showLayout(R.id.rlOtpForm);
            }

            @Override
            public void onFailure(StatusResult result) {
                showServerMessage(result);
            }
        });
    }


    /**
     * Sends the account fields, the selected file URI, the manual flag and the OTP under
     * bank_account[...] keys, then routes the reply to a screen. The body is an anonymous
     * JSONObject subclass whose initializer fills it and catches its own JSONException.
     */
    private void verifyBankAccount() throws JSONException {
        showLayout(R.id.rlProgressBar);
        JSONObject jsonObject = new JSONObject() {{
            try {
                put("bank_account[id]", bankId);
                put("bank_account[account_number]", accountNumber);
                put("bank_account[ifsc]", ifsc);
                put("bank_account[cheque]", selectedFileUri);
                put("bank_account[manual]", "yes");
                put("bank_account[otp]", otp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};

        bankApiService.uploadBankDetails(this, jsonObject, new ResultCallback() {
            @Override
            public void onSuccess(final StatusResult result) {
                // A null message is treated as an error: the Snackbar shows and the current screen
                // stays as it is.
                if (result.message != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.message);
                        // The success body is normally JSON. Only a "message" of "success" leads to
                        // the review screen; any other value, or a body without one, leads to the
                        // pending screen.
                        if (jsonObject.getString("message").equals("success"))
                            showLayout(R.id.rlBankVerifyReview);
                        else
                            showLayout(R.id.rlBankVerifyPending);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showLayout(R.id.rlBankVerifyPending);
                    }
                } else {
                    runOnUiThread(() -> Snackbar.make(mainContainer, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG).show());
                }
            }

            @Override
            public void onFailure(final StatusResult result) {
                // A non-empty details takes precedence and returns to the OTP form showing that
                // text. Otherwise message is parsed as JSON with code and message keys. If both
                // are null or empty, no branch runs and the progress screen stays.
                runOnUiThread(() -> {
                    String serverMessage = "";
                    if (result.details != null && !result.details.isEmpty()) {
                        showLayout(R.id.rlOtpForm);
                        Snackbar.make(mainContainer, result.details, Snackbar.LENGTH_LONG).show();
                    } else if (result.message != null && !result.message.isEmpty()) {
                        try {
                            JSONObject errorObject = new JSONObject(result.message);
                            final int errorCode = errorObject.getInt("code");
                            serverMessage = errorObject.getString("message");
                            // && binds tighter than ||, so 422 counts only with the message
                            // Invalid OTP, while 523, 602, 429 and 600 count with any message. For
                            // example, code 422 with another message goes to the pending screen.
                            if (errorCode == 422 && serverMessage.equals("Invalid OTP")
                                    || errorCode == 523
                                    || errorCode == 602
                                    || errorCode == 429
                                    || errorCode == 600) {
                                showLayout(R.id.rlOtpForm);
                                Snackbar.make(mainContainer, serverMessage, Snackbar.LENGTH_LONG).show();
                            } else {
                                showLayout(R.id.rlBankVerifyPending);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An answer that is not the expected JSON returns to the OTP form.
                            showLayout(R.id.rlOtpForm);
                            Snackbar.make(mainContainer, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides all six screens, shows the one for resId and records it; an unknown id leaves every
     * screen hidden. For the OTP form it also sets the hint, subtitle and resend area from
     * otpType, so otpType must not be null when that screen is shown.
     */
    private void showLayout(int resId) {
        currentLayoutId = resId;
        documentDetailsLayout.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.GONE);
        bankVerifyPendingLayout.setVisibility(View.GONE);
        bankVerifyReviewLayout.setVisibility(View.GONE);
        otpFormLayout.setVisibility(View.GONE);
        fullscreenImageLayout.setVisibility(View.GONE);

        switch (resId) {
            case R.id.rlDocumentDetails:
                documentDetailsLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rlProgressBar:
                progressBarLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rlBankVerifyReview:
                bankVerifyReviewLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rlBankVerifyPending:
                bankVerifyPendingLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rlOtpForm:
                if (otpType.equals("via_otp")) {
                    otpEditText.setHint(getString(R.string.otp_from_sms));
                    // Mask the middle digits of the phone number
                    phoneNumber = phoneNumber.substring(0, 1) + "******" + phoneNumber.substring(7);
                    subtitleText.setText("Enter the OTP sent to your mobile number " + phoneNumber);

                    resendHelperText.setText("Didn’t receive SMS? Resend in ");
                    resendOtpText.setVisibility(View.GONE);
                    resendTimerText.setVisibility(View.VISIBLE);
                    resendTimerText.setText("30s");
                    // Starting a countdown each time the SMS form appears keeps the resend link
                    // hidden for the first 30 seconds.
                    startResendTimer();
                } else if (otpType.equals("via_two_factor")) {
                    // For authenticator codes, the hint and subtitle change and the whole resend
                    // area is hidden.
                    otpEditText.setHint(getString(R.string.otp_from_authenticator));
                    subtitleText.setText("Enter OTP from Google Authenticator App");
                    resendOtpText.setVisibility(View.GONE);
                    resendTimerText.setVisibility(View.GONE);
                    resendHelperText.setVisibility(View.GONE);
                }
                otpFormLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rlFullscreenImage:
                fullscreenImageLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the chosen file before any OTP request: the path must resolve, and the size in whole
     * kilobytes must be from 1 to 4096. A 5,000,000 byte file is 4882 KB and is rejected, and a
     * 500 byte file rounds down to 0 KB and is rejected too. Any exception ends the method without
     * a message.
     */
    private void validateAndSubmit() {
        try {
            String path = FileUtils.getPath(this, selectedFileUri);
            int size = path == null ? 0 : Integer.parseInt(String.valueOf(new File(path).length() / 1024));
            if (path == null) {
                Toast.makeText(this, "Unsupported file type", Toast.LENGTH_LONG).show();
            } else if (size <= 0) {
                Toast.makeText(this, "File size should be more than 0KB", Toast.LENGTH_LONG).show();
            } else if (size > 4096) {
                Toast.makeText(this, "File size should not be more than 4MB", Toast.LENGTH_LONG).show();
            } else {
                try {
                    requestOtp();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Handles both pick results. A gallery result needs an OK code and a data URI. A pdf previews
     * as an icon, and jpg, jpeg or png as the image itself. Any other type gives a toast, though
     * the URI is still stored. A gallery result with no data matches neither branch, and a cancel
     * from either source returns to the document screen with a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG, "In onActivityResult() start");

        // Gallery
        if (requestCode == galleryRequestCode && data != null && data.getData() != null) {
            if (resultCode == RESULT_OK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedFileUri = data.getData();
                        String extension = getFileExtension();
                        if ("pdf".equals(extension))
                            previewImage.setImageResource(R.drawable.pdf);
                        else if ("jpg".equals(extension) || "jpeg".equals(extension) || "png".equals(extension)) {
                            if (selectedFileUri != null) {
                                try {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedFileUri);
                                    previewImage.setImageBitmap(bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Toast.makeText(CamScannerActivity.this, "No image selected", Toast.LENGTH_LONG).show();
                            }
                        } else
                            showToast("Only png, jpeg, jpg, pdf type file is supported.");
                    }
                });
            }
            // Document selection cancelled
            else if (resultCode == RESULT_CANCELED) {
                showLayout(R.id.rlDocumentDetails);
                showToast("Unable to select document");
            }
        }
        // Camera
        else if (requestCode == captureRequestCode) {
            if (resultCode == RESULT_OK) {
                Log.v(TAG, "CAPTURE_IMAGE_REQUEST result ok");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;

                        try {
                            // Uri.fromFile gives a file URI for the captured photo; the parse
                            // fallback runs only if that comes back null.
                            selectedFileUri = Uri.fromFile(photoFile);
                            if (selectedFileUri == null) {
                                selectedFileUri = Uri.parse(photoFile.toString());
                            }

                            if (selectedFileUri != null) {
                                bitmap = ImageUtils.getBitmap(CamScannerActivity.this, selectedFileUri);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.v(TAG, "CAPTURE_IMAGE_REQUEST result ok exception1: " + e.getMessage());
                        }

                        // If loading fails, the earlier preview stays.
                        if (bitmap != null) {
                            previewImage.setImageBitmap(bitmap);
                            Log.v(TAG, "CAPTURE_IMAGE_REQUEST result ok bitmap set");
                        }
                    }
                });

            } else if (resultCode == RESULT_CANCELED) {
                Log.v(TAG, "CAPTURE_IMAGE_REQUEST result cancelled");
                showLayout(R.id.rlDocumentDetails);
                showToast("Image capture failed");
            }
        }
    }

    /**
     * Finishes from the result screens and returns to the document screen from the OTP or
     * fullscreen screens. From the document or progress screens it asks before exiting, and any
     * other id does nothing.
     */
    @Override
    public void onBackPressed() {
        switch (currentLayoutId) {
            case R.id.rlBankVerifyPending:
            case R.id.rlBankVerifyReview:
                finish();
                break;
            case R.id.rlOtpForm:
            case R.id.rlFullscreenImage:
                showLayout(R.id.rlDocumentDetails);
                break;
            case R.id.rlDocumentDetails:
            case R.id.rlProgressBar:
                showExitDialog();
                break;
            default:
                break;
        }
    }

    /**
     * setContentView must come first, since initViews looks up every view in activity_camscanner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camscanner);
        initViews();
    }
}
