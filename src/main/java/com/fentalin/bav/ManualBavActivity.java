/*
 * Prepares a bank-account proof upload. On start it fetches the user's details and keeps the first
 * bank account's id, account number and IFSC plus the mobile number. The upload button and the
 * documents area both open a two-item picker. The chosen index is stored, then either
 * CamScannerActivity is opened with all five values as extras and this activity finishes, or
 * PermissionManager is asked to handle permissions. PermissionManager reports back through
 * onError("granted") and request code 100. Going back sends an explicit "profile" broadcast to
 * MainActivity.BAVListener before finishing.
 */
package com.fentalin.bav;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.ErrorCallback;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.services.PermissionManager;
import com.fentalin.services.UserApi;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonIOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualBavActivity extends AppCompatActivity implements ErrorCallback {

    private RelativeLayout loaderLayout;
    private RelativeLayout formLayout;
    private RelativeLayout mainContainer;
    private RelativeLayout documentsLayout;
    private Button uploadButton;
    private ImageView backButton;
    private UserApi apiService;

    /**
     * Built once in bindViews and shown again on each tap of the upload button or the documents
     * area.
     */
    AlertDialog.Builder pickerDialog;
    /**
     * The tapped item's index is stored in uploadFrom: 0 for "Take new photo" and 1 for "Select
     * from gallery".
     */
    String[] sourceOptions = {"Take new photo", "Select from gallery"};

    private PermissionManager permissionManager;
    /**
     * These start as "", so CamScannerActivity gets empty strings when the user has no bank
     * account or the details did not load.
     */
    private String accountNumber = "", ifsc = "", bankId = "", phoneNumber = "";
    private int uploadFrom;

    /**
     * Shows the loader before the call. onSuccess hides it itself, and onFailure hides it through
     * showError.
     */
    private void loadBankDetails() {
        setLoading(true);
        try {
            apiService.fetchUserDetails(this, new ResultCallback() {
                @Override
                public void onSuccess(StatusResult result) {
                    setLoading(false);
                    try {
                        JSONObject jsonObject = new JSONObject(result.message);
                        try {
                            // Only index 0 is read: with two accounts, the second is ignored. A
                            // missing key or field throws JSONException, which this inner catch
                            // does not cover, so it reaches the outer catch and showError.
                            if (jsonObject.getJSONArray("bank_accounts").length() > 0) {
                                bankId = new JSONObject(jsonObject.getJSONArray("bank_accounts").get(0).toString()).getString("id");
                                accountNumber = new JSONObject(jsonObject.getJSONArray("bank_accounts").get(0).toString()).getString("account_number");
                                ifsc = new JSONObject(jsonObject.getJSONArray("bank_accounts").get(0).toString()).getString("ifsc");
                            }
                        } catch (IndexOutOfBoundsException | JsonIOException ignored) {

                        }
                        try {
                            // A missing "mobile_number" throws JSONException to the outer catch.
                            // The bank fields already set above keep their values.
                            phoneNumber = jsonObject.getString("mobile_number");
                        } catch (JsonIOException ignored) {

                        }
                    } catch (JSONException e) {
                        showError(result);
                    }
                }

                @Override
                public void onFailure(StatusResult error) {
                    showError(error);
                }
            });
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    private void bindViews() {
        backButton = findViewById(R.id.ivBack);
        uploadButton = findViewById(R.id.btnUploadProof);
        documentsLayout = findViewById(R.id.rlDocuments);
        loaderLayout = findViewById(R.id.rlLoader);
        mainContainer = findViewById(R.id.rlMainContainer);
        formLayout = findViewById(R.id.rlForm);

        permissionManager = new PermissionManager(this, this);
        pickerDialog = new AlertDialog.Builder(this);
        pickerDialog.setItems(sourceOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into sourceOptions. It is stored before the permission check
                // so that openCamScanner can pass it on later.
                uploadFrom = which;
                permissionManager.refreshGrantedPermissions();
                if (permissionManager.allPermissionsGranted()) {
                    openCamScanner();
                } else {
                    permissionManager.onRequestPermissionsResult(null);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.show();
            }
        });
        documentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.show();
            }
        });
        // Runs last, after every view and listener is bound, because its callbacks call setLoading
        // and showError on these views.
        loadBankDetails();
    }

    /**
     * Always hides the loader on the UI thread. A null details shows no Snackbar. Newlines are
     * stripped, so "Bad\nrequest" becomes "Badrequest".
     */
    private void showError(final StatusResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);

                String details = result.details;
                if (details != null) {
                    details = details.replace("\n", "");
                    Snackbar.make(mainContainer, details, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private void setLoading(boolean isLoading) {

        if (isLoading) {
            formLayout.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.VISIBLE);
        } else {
            formLayout.setVisibility(View.VISIBLE);
            loaderLayout.setVisibility(View.GONE);
        }
    }

    private void openCamScanner() {
        Intent intent = new Intent(this, CamScannerActivity.class);
        intent.putExtra("accountNumber", accountNumber);
        intent.putExtra("ifsc", ifsc);
        intent.putExtra("bankId", bankId);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("uploadFrom", uploadFrom);
        startActivity(intent);
        // Finishing here means going back from the scanner does not return to this screen.
        finish();
    }

    @Override
    public void onError(String source) {
        // Only the source "granted" opens the scanner, and any other source is ignored. A null
        // source throws NullPointerException.
        if (source.equals("granted")) {
            openCamScanner();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The intent names BAVListener explicitly and carries the action "profile". It is sent
        // after super.onBackPressed() and before finish().
        sendBroadcast(new Intent(this, MainActivity.BAVListener.class).setAction("profile"));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_bav);
        apiService = new UserApi();
        bindViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 is forwarded to permissionManager. Other codes go only to super.
        if (requestCode == 100) {
            permissionManager.onRequestPermissionsResult(grantResults);
        }
    }
}
