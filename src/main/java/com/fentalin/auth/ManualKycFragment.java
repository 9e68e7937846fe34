/*
 * Builds an identity-verification form at run time from a server-supplied field list, collects
 * document images for it, and submits them. On view creation the fragment asks for the user's
 * details, maps their verification source to an API path, then fetches the field definitions and
 * adds one view per entry to formLayout, tagging each with its entry index so FormUtils can pair
 * views with kycFields. Tapping an image tile stores that tile's preview target, document label,
 * allowed MIME types and size limit in shared fields; the chosen gallery file or camera photo
 * comes back through kycReceiver, is checked against those fields and recorded in
 * selectedDocuments. The upload button validates the form for the internal source, requires as
 * many documents as image fields, uploads on a background thread, and for non-external sources
 * sends the form values in a second request before showing the verified panel.
 */
package com.fentalin.auth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fentalin.App;
import com.fentalin.R;
import com.fentalin.callbacks.DocumentCallback;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.AppNotice;
import com.fentalin.model.DeepLink;
import com.fentalin.model.FileBundle;
import com.fentalin.model.StatusResult;
import com.fentalin.network.FileUtils;
import com.fentalin.services.FormUtils;
import com.fentalin.services.UserApi;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the upload, exit, cancel and back buttons through one onClick, which tells them apart by
 * view id.
 */
public class ManualKycFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag used by fetchUserDetails's callbacks.
     */
    String tag = ManualKycFragment.class.getSimpleName();

    /**
     * Points at the date TextView created last by addDateField; dateSetListener writes the chosen
     * date there, so with several such fields only the newest one receives text.
     */
    private TextView dateInput;

    /**
     * Starts empty and is replaced in fetchKycFields; the view tags set in renderFields are
     * indices into this array.
     */
    private JSONArray kycFields = new JSONArray();

    private LinearLayout formLayout;
    /**
     * Size limit in megabytes of the image tile tapped last; validateFileSize compares it in
     * kilobytes, so a value of 2 allows files up to 2048 KB.
     */
    int maxSizeInMb;

    Button cancelButton;
    Button uploadButton;
    Button exitButton;

    /**
     * Made visible in fetchKycFields only after the fields have rendered.
     */
    LinearLayout bottomButtonContainer;
    /**
     * kycContent and kycVerified are swapped by showVerified once submission succeeds.
     */
    LinearLayout kycContent;
    LinearLayout kycVerified;
    /**
     * Captured when the fragment is constructed; the three values below seed the date-type fields
     * and their picker, so they stay at that day however long the fragment lives.
     */
    Calendar today = Calendar.getInstance();

    int currentYear = today.get(Calendar.YEAR);
    int currentMonth = today.get(Calendar.MONTH);
    int currentDay = today.get(Calendar.DAY_OF_MONTH);

    /**
     * Created in bindViews; it writes the picked birth date into pickedDate and dateInput.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Starts at the current moment and keeps the last birth date chosen, which the dialog in
     * addDateField reopens at.
     */
    private Calendar pickedDate;

    /**
     * Pending document for the active image tile: the tile's click listener creates a fresh one
     * and handleSelectedUri fills in its URI.
     */
    private DeepLink currentDocument;
    /**
     * Holds at most one entry per document label, because handleSelectedUri updates an existing
     * label's URI instead of adding; its size is compared with imageFieldCount before upload.
     */
    private ArrayList<DeepLink> selectedDocuments = new ArrayList<>();

    /**
     * A "file:" URI of the photo file made in createImageFile; the camera branch of kycReceiver
     * parses it and returns early while it is still null.
     */
    String cameraFileUri;
    LocalBroadcastManager broadcastManager;

    ImageView backButton;

    /**
     * Preview targets of the tile tapped last; results arriving later are shown in whichever tile
     * was tapped most recently.
     */
    private ImageView currentImageView = null;
    private LinearLayout currentUploadLayout;
    /**
     * Created in onCreateView and refilled by each tile tap with that field's MIME types;
     * handleSelectedUri accepts only types in it.
     */
    private List<String> allowedMimeTypes;

    /**
     * One params object shared by every text, date-type and dropdown field; bindViews sets its
     * bottom margin, and a change to it affects all of those fields at once.
     */
    LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * loader covers the form while fields load; uploadingLoader replaces the upload button during
     * submission.
     */
    ProgressBar loader;
    ProgressBar uploadingLoader;

    /**
     * Used only for the upload and update calls; fetchUserDetails and fetchKycFields build local
     * UserApi instances.
     */
    private UserApi userApi;
    /**
     * Both are set in fetchUserDetails: a null or "internal" source gives "api/v1/", "external"
     * gives "api/v2/", and any other value leaves apiPath null.
     */
    private String verificationSource = null;
    private String apiPath = null;

    /**
     * Count of image entries rendered; upload needs exactly this many selected documents.
     */
    int imageFieldCount = 0;

    /**
     * Milliseconds between now and the same moment 18 years back, computed once in bindViews.
     */
    long maxAgeOffsetMillis;

    /**
     * Adds a tappable TextView for the "dob" entry when it carries a regex; it has no text until a
     * date is picked, and each call reassigns dateInput to the new view.
     */
    private void addDateField(AppNotice field) {
        dateInput = new TextView(getActivity());

        // Outline drawn in code: a 12-pixel corner radius and a 4-pixel border, both raw pixels
        // rather than dp.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(12);
        gd.setStroke(4, getContext().getResources().getColor(R.color.grey_medium));

        dateInput.setBackground(gd);
        dateInput.setPadding(32, 32, 32, 32);
        dateInput.setTextColor(getContext().getResources().getColor(R.color.grey_dark));
        dateInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dateInput.setHint(field.getTitle());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 64-pixel bottom margin is set on this view's own params, not on the shared
        // fieldParams.
        params.setMargins(0, 0, 0, 64);
        dateInput.setLayoutParams(params);

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at pickedDate, so reopening shows the previous choice; the same listener
                // updates both pickedDate and the text.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, pickedDate.get(Calendar.YEAR), pickedDate.get(Calendar.MONTH), pickedDate.get(Calendar.DAY_OF_MONTH));

                // The offset is 18 calendar years, leap days included, so the latest birth date
                // offered is today 18 years ago.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis() - maxAgeOffsetMillis);

                dialog.show();
            }
        });

        // No tag is set here; renderFields tags the view after this method returns.
        formLayout.addView(dateInput);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addDropdownField(AppNotice field) {
        // A Material input layout wrapping an AutoCompleteTextView, filled with country names when
        // the request in loadCountries answers.
        TextInputLayout inputLayout = (TextInputLayout) getLayoutInflater().inflate(R.layout.material_textinputlayout, formLayout, false);

        AutoCompleteTextView autoComplete = (AutoCompleteTextView) getLayoutInflater().inflate(R.layout.material_autocompletetextview, inputLayout, false);
        // A release at or beyond the view's right edge minus its total right padding, the trailing
        // icon area, opens the list and consumes the event; any other touch falls through to
        // normal text handling.
        autoComplete.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (autoComplete.getRight() - autoComplete.getTotalPaddingRight())) {
                    autoComplete.showDropDown();
                    return true;
                }
            }
            return false;
        });

        // Rows come from android.R.layout.simple_list_item_1, whose root is a TextView, so the
        // clicked row's text can be copied straight into the box.
        autoComplete.setOnItemClickListener((parent, view, position, id) -> {
            autoComplete.setText(((TextView) view).getText().toString());
        });

        // Returning false keeps the default long-press behaviour after focus is requested.
        autoComplete.setOnLongClickListener(view -> {
            autoComplete.requestFocus();
            return false;
        });

        // Asynchronous: the adapter is attached only if the request succeeds while the fragment is
        // still attached.
        loadCountries(autoComplete);

        autoComplete.setHint(field.getTitle());
        // While focused the hint shows field.getLink() instead of the title, and the title returns
        // as soon as focus leaves.
        autoComplete.setOnFocusChangeListener(((v, hasFocus) -> {
            if (hasFocus) autoComplete.setHint(field.getLink());
            else autoComplete.setHint(field.getTitle());
        }));

        inputLayout.addView(autoComplete);
        inputLayout.setLayoutParams(fieldParams);
        formLayout.addView(inputLayout);

    }

    /**
     * Inflates an upload tile whose child 0 is the title TextView and child 1 a LinearLayout
     * holding the preview ImageView at index 0; setPreviewBitmap relies on the same structure.
     */
    private void addImageField(AppNotice field) {
        LinearLayout kycUploadImageLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.kyc_upload_image, formLayout, false);

        LinearLayout kycCameraLayout = (LinearLayout) kycUploadImageLayout.getChildAt(1);
        ImageView kycImageView = (ImageView) kycCameraLayout.getChildAt(0);

        TextView kycImageTittleTV = (TextView) kycUploadImageLayout.getChildAt(0);

        // Tapping the tile or its preview makes this field the active one: every later result is
        // checked and stored against the state set here, so the order tap-then-pick matters.
        View.OnClickListener clickListener = view -> {
            currentImageView = kycImageView;
            currentUploadLayout = kycUploadImageLayout;
            currentDocument = new DeepLink();
            // A field whose getMessage() gives "pan_image" yields the label
            // "kyc_image[pan_image]", the key handleSelectedUri deduplicates on.
            currentDocument.setLabel("kyc_image[" + field.getMessage() + "]");
            allowedMimeTypes.clear();
            allowedMimeTypes.addAll(field.getTags());
            // Limit and MIME list are copied before the detached check, so they change even if the
            // dialog is not shown.
            maxSizeInMb = field.getVersion();

            if (getActivity() == null) return;

            showFileSourceDialog(field);

        };


        kycImageTittleTV.setText(String.valueOf(field.getTitle()));
        kycImageView.setOnClickListener(clickListener);
        kycUploadImageLayout.setOnClickListener(clickListener);

        // Fixed tile height and bottom margin come from dimension resources and are set on the
        // tile's own params.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.kyc_layout_height));
        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.kyc_layout_bottom_margin);
        kycUploadImageLayout.setLayoutParams(layoutParams); // to set bottom margin

        // The sample image is added before the tile, so the tile is still the last child and is
        // the view renderFields tags; the sample image stays untagged.
        if (field.getMessage().equals("pan_image")) {

            LinearLayout.LayoutParams sampleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.kyc_layout_height));

            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(sampleParams);
            imageView.setImageResource(R.drawable.kyc_proof);
            formLayout.addView(imageView);

        }

        formLayout.addView(kycUploadImageLayout);


    }


    /**
     * Picks the view builder from field.getImage(); a string outside the four cases adds nothing,
     * so renderFields finds no new child and sets no tag.
     */
    private void addFieldByType(AppNotice field) {

        // A detached fragment adds nothing, since the builders need a context and inflater.
        if (getContext() == null) return;
        switch (field.getImage()) {
            case "text":
                addTextField(field);
                break;
            case "date":
                addDateInputField(field);
                break;
            case "dropdown":
                addDropdownField(field);
                break;
            case "image":
                addImageField(field);
                break;
        }
    }

    /**
     * Adds a plain text input inside a Material input layout, with the same focus-driven hint swap
     * as the dropdown.
     */
    private void addTextField(AppNotice field) {

        TextInputLayout textInputLayout = (TextInputLayout) getLayoutInflater().inflate(R.layout.material_textinputlayout, formLayout, false);
        TextInputEditText textInputEditText = (TextInputEditText) getLayoutInflater().inflate(R.layout.material_textinputedittext, textInputLayout, false);

        textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);


        // Only a title exactly equal to "Address" gets a multi-line box of three to five lines
        // with text starting at the top left.
        if (field.getTitle().equals("Address")) {
            textInputEditText.setLines(3);
            textInputEditText.setMaxLines(5);
            textInputEditText.setMinLines(3);
            textInputEditText.setGravity(Gravity.TOP | Gravity.START);
        }

        textInputEditText.setHint(field.getTitle());
        textInputEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                textInputEditText.setHint(field.getLink());
            } else {
                textInputEditText.setHint(field.getTitle());
            }
        });

        // Requests focus on long press and returns false so text selection still starts.
        textInputEditText.setOnLongClickListener(view -> {
            textInputEditText.requestFocus();
            return false;
        });

        textInputLayout.addView(textInputEditText);

        textInputLayout.setLayoutParams(fieldParams);

        formLayout.addView(textInputLayout);
    }

    /**
     * Returns true when both storage-write and camera permissions are granted, or below API level
     * M where permissions are granted at install; otherwise asks for them and returns false, so
     * the caller does nothing on this call.
     */
    private boolean checkPermissions() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permissionCheck;
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted: one denial gives -1, two give -2.
            permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionCheck += ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                // With no rationale due for either permission the request goes straight out;
                // otherwise a Snackbar explains and its ENABLE action repeats the request. The
                // request goes through the activity, so the activity receives the result.
                if (!(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA))) {
                    getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 18);
                } else {
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "Please Grant Permissions to upload documents", Snackbar.LENGTH_LONG);
                    snackbar.setAction("ENABLE",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 18);
                                }
                            });
                    snackbar.show();

                }
                // Even after a fresh grant the camera does not open from this call; a later
                // camera-permission broadcast handled in kycReceiver calls launchCamera again.
                return false;
            } else
                return true;


        } else
            return true;
    }

    /**
     * Creates an empty JPEG file in the public DCIM/Camera folder for the camera app to write
     * into, and records its path in cameraFileUri as a side effect.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name prefix carries a yyyyMMdd_HHmmss stamp; createTempFile adds a random part
        // before ".jpg", so two shots in the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The folder must already exist, since createTempFile throws IOException otherwise and
        // launchCamera then returns without starting the camera.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the photo location as a file: URI
        cameraFileUri = "file:" + image.getAbsolutePath();

        return image;
    }

    /**
     * Fills the dropdown from FormUtils.fetchCountries: the names in fileBundle.getFileNames()
     * become the list rows.
     */
    private void loadCountries(AutoCompleteTextView autoComplete) {

        FormUtils formUtils = new FormUtils();

        formUtils.fetchCountries(getContext(), new DocumentCallback() {
            @Override
            public void onSuccess(FileBundle fileBundle) {

                // The callback may come after the fragment is detached; then no adapter is
                // attached.
                if (getContext() == null) return;
                ArrayAdapter<?> arrayAdapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()),
                        android.R.layout.simple_list_item_1, fileBundle.getFileNames());

                autoComplete.setAdapter(arrayAdapter);
            }

            // A failed request leaves the dropdown without suggestions and shows no message.
            @Override
            public void onFailure(FileBundle result) {

            }
        });

    }

    /**
     * Final state after submission: the upload spinner and form are hidden and the verified panel
     * is shown; callers on other threads post it through runOnUiThread.
     */
    private void showVerified() {

        uploadingLoader.setVisibility(View.GONE);
        kycContent.setVisibility(View.GONE);
        kycVerified.setVisibility(View.VISIBLE);

    }

    /**
     * Binds layout views and listeners and prepares the date state; it must run before any field
     * is added, since the builders use formLayout, pickedDate, dateSetListener and the margin set
     * on fieldParams.
     */
    private void bindViews(View view) {

        pickedDate = Calendar.getInstance();
        // 18 calendar years, leap days included, in milliseconds
        Calendar eighteenYearsAgo = Calendar.getInstance();
        eighteenYearsAgo.add(Calendar.YEAR, -18);
        // Eighteen years hold four or five leap days, so the offset is 6574 or 6575 days' worth of
        // milliseconds depending on today's date.
        maxAgeOffsetMillis = System.currentTimeMillis() - eighteenYearsAgo.getTimeInMillis();

        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's month is 0-based like Calendar's, so it is stored unchanged;
                // formatting then shows month 0 as "01".
                pickedDate.set(Calendar.YEAR, year);
                pickedDate.set(Calendar.MONTH, month);
                pickedDate.set(Calendar.DAY_OF_MONTH, day);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                // Uses dd-MM-yyyy with the device locale, a different format from the d/M/yyyy
                // text of date-type fields.
                dateInput.setText(dateFormat.format(pickedDate.getTime()));
            }
        };

        formLayout = view.findViewById(R.id.kycForm);
        cancelButton = view.findViewById(R.id.cancel_kycform);
        bottomButtonContainer = view.findViewById(R.id.bottomButtonContainer);

        loader = view.findViewById(R.id.loader);
        uploadingLoader = view.findViewById(R.id.uploadingLoader);
        kycContent = view.findViewById(R.id.kyc_content);
        kycVerified = view.findViewById(R.id.kyc_verified);

        exitButton = view.findViewById(R.id.exitKyc);
        exitButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        cancelButton.setOnClickListener(this);
        uploadButton = view.findViewById(R.id.upload_kycform);
        uploadButton.setOnClickListener(this);
        // Set on the shared object before any field is built with it.
        fieldParams.bottomMargin = (int) getResources().getDimension(R.dimen.kyc_layout_bottom_margin);

    }

    /**
     * Turns each entry of the server's array into a form view, reading "label", "name", "type", an
     * optional "placeholder" and a required "validations" object. An entry missing a required key
     * throws JSONException before any view is added and is skipped, while the loop goes on with
     * the next index.
     */
    private void renderFields(JSONArray fields) {

        for (int i = 0; i < fields.length(); i++) {
            try {

                JSONObject field = (JSONObject) fields.get(i);
                // Counting children beforehand lets only a view added by this entry receive its
                // index as tag.
                int childCount = formLayout.getChildCount();
                String title = field.getString("label");
                String key = field.getString("name");
                String type = field.getString("type");
                String link = "";
                if (field.has("placeholder"))
                    link = field.getString("placeholder");


                JSONObject validations = field.getJSONObject("validations");
                // Local limit that stays 0 for non-image entries; it shadows the field of the same
                // name, which is set only on tile taps.
                int maxSizeInMb = 0;
                ArrayList<String> tags = new ArrayList<>();

                // Only "jpeg", "png" and "pdf" map to MIME types and other names are dropped, so
                // ["jpeg","gif"] allows just image/jpeg.
                if (type.equals("image")) {
                    maxSizeInMb = validations.getInt("max_size_in_mb");
                    JSONArray fileTypes = validations.getJSONArray("types");

                    int count = fileTypes.length();
                    for (int k = 0; k < count; k++) {

                        String fileType = fileTypes.getString(k);
                        if (fileType.equals("jpeg")) {
                            tags.add("image/jpeg");
                        } else if (fileType.equals("png"))
                            tags.add("image/png");
                        else if (fileType.equals("pdf"))
                            tags.add("application/pdf");
                    }
                }

                boolean optional = validations.getBoolean("optional");

                // With a "java_regex" key, "error_message" and "pattern" are required too; without
                // it, empty strings are passed for pattern, regex and message.
                if (validations.has("java_regex")) {
                    String javaRegex = validations.getString("java_regex");
                    String regexError = validations.getString("error_message");
                    String pattern = validations.getString("pattern");

                    // The name "dob" chooses addDateField only when a regex is present; a "dob"
                    // entry without one is built by its type.
                    if (key.equals("dob"))
                        addDateField(new AppNotice(title, key, type, optional, pattern, link, javaRegex, regexError, maxSizeInMb, tags));
                    else
                        addFieldByType(new AppNotice(title, key, type, optional, pattern, link, javaRegex, regexError, maxSizeInMb, tags));

                } else {
                    addFieldByType(new AppNotice(title, key, type, optional, "", link, "", "", maxSizeInMb, tags));
                }

                // The field's view carries its index in fields, which validateFields and
                // buildKycJson read.
                if (formLayout.getChildCount() > childCount)
                    formLayout.getChildAt(formLayout.getChildCount() - 1).setTag(i);

                // Incremented only when no exception occurred, so a skipped entry does not raise
                // the number of documents required.
                if (type.equals("image"))
                    imageFieldCount++;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the field definitions from the path chosen in fetchUserDetails and renders them;
     * apiPath must already be set.
     */
    private void fetchKycFields() {

        UserApi userApi = new UserApi();

        try {
            userApi.fetchKycSettings(apiPath, getContext(), new ResultCallback() {
                @Override
                public void onSuccess(StatusResult result) {

                    if (getContext() == null) return;
                    try {
                        // Replaced before rendering so the array used by validation and JSON
                        // building matches the indices stored in the view tags.
                        kycFields = new JSONArray(result.message);
                        renderFields(kycFields);
                        // The loader hides and the buttons show only on success; on either failure
                        // path the loader stays and a toast with result.details appears.
                        loader.setVisibility(View.GONE);
                        bottomButtonContainer.setVisibility(View.VISIBLE);

                    } catch (JSONException jsonException) {
                        Toast.makeText(getContext(), result.details, Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFailure(StatusResult result) {

                    if (getContext() == null) return;
                    Toast.makeText(getContext(), result.details, Toast.LENGTH_SHORT).show();

                }
            });
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }


    }

    /**
     * Shows a decoded camera photo in the active tile; when currentImageView is null but the tile
     * layout is known, it finds the preview through the tile's child structure. Any error,
     * including running out of memory, leaves the current preview unchanged.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        try {
            if (currentImageView == null && currentUploadLayout != null) {
                LinearLayout kycCameraLayout = (LinearLayout) currentUploadLayout.getChildAt(1);
                currentImageView = (ImageView) kycCameraLayout.getChildAt(0);
            }

            if (currentImageView == null) return;
            currentImageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));

        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    /**
     * Shows a preview for a gallery pick: PDFs get a fixed icon, while images are decoded in full
     * here and then scaled to the view's current size.
     */
    private void loadPreview(Uri selectedUri) throws IOException {

        if (getActivity() == null) return;

        String mimeType = getMimeType(selectedUri);

        if (mimeType.equals("application/pdf")) {
            currentImageView.setImageResource(R.drawable.pdf);
        }
        else { // Image

            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedUri);

            // The worker thread only queues a task on the view, so the scaling and
            // setImageDrawable run on the UI thread.
            Thread thread = new Thread(() -> {
                if (getContext() == null) return;

                      currentImageView.post(() -> {
                          Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, currentImageView.getWidth(), currentImageView.getHeight(), true);
                          currentImageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), scaledBitmap));
                      });
            });
            thread.start();
        }
    }

    /**
     * Records a selected file for the active tile after checking its MIME type against
     * allowedMimeTypes; within the class it is called only from kycReceiver, after
     * validateFileSize has passed.
     */
    private void handleSelectedUri(Uri uri, boolean fromCamera) {

        try {
            // A result with no tile tapped first, and so no currentDocument, is ignored.
            if (getActivity() == null || uri == null || currentDocument == null)
                return;

            String mimeType = "";
            // Camera photos are JPEGs by construction, so their type is set rather than looked up.
            if (fromCamera) {
                mimeType = "image/jpeg";
            } else {
                mimeType = getMimeType(uri);
            }

            if (mimeType.equals("")) {
                return;
            }

            // A tile allowing image/jpeg and image/png rejects a picked PDF with the "Unsupported
            // file type" toast and records nothing.
            if (allowedMimeTypes.contains(mimeType)) {

                currentDocument.setUri(uri);
                boolean newDocument = true;
                // Matching by label keeps one entry per tile: choosing again for the same tile
                // swaps the URI of the existing entry rather than adding one, which keeps the
                // count check in onClick meaningful.
                for (int i = 0; i < selectedDocuments.size(); i++) {
                    if (selectedDocuments.get(i).getLabel().equals(currentDocument.getLabel())) {
                        newDocument = false;
                        selectedDocuments.get(i).setUri(currentDocument.getUri());
                        break;
                    }
                }

                if (newDocument)
                    selectedDocuments.add(currentDocument);

                // Camera photos already got their preview from setPreviewBitmap in kycReceiver, so
                // only gallery picks call loadPreview.
                if (!fromCamera)
                    loadPreview(uri);
            } else {
                Toast.makeText(getActivity(), "Unsupported file type", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // A failure here is only logged, so a selection can end with neither a record nor a
            // message.
            ex.printStackTrace();

        }
    }

    /**
     * Opens a Holo-styled picker starting at the fragment's creation date, not at the text already
     * in the field.
     */
    private void showDatePicker(final TextInputEditText textInputEditText) {

        DatePickerDialog.OnDateSetListener date = (view, year, month, day) -> {
            // Month gets 1 added because the picker's is 0-based, with no zero padding: day 7 of
            // month index 2 reads "7/3/" followed by the year.
            textInputEditText.setText(String.valueOf(day) + "/" + (month + 1) + "/" + year);
        };

        if (getContext() == null) return;

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_MinWidth, date, currentYear, currentMonth, currentDay);

        // Without a window the dialog is not shown at all.
        if (datePickerDialog.getWindow() == null)
            return;

        // Clearing the window background leaves only the picker's own themed frame visible.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        datePickerDialog.show();
    }

    /**
     * Reports a failed upload or update by restoring the upload button with a message; it may run
     * on network callback threads, so the reset is posted to the UI thread. A null result or empty
     * details falls back to a generic message.
     */
    private void handleUploadError(StatusResult result) {

        if (getActivity() == null) return;

        if (result == null || result.details == null || result.details.equals("")) getActivity().runOnUiThread(() -> resetUploadButton("Server error, Try again."));
        else getActivity().runOnUiThread(() -> resetUploadButton(result.details));
    }

    /**
     * Starts the camera only when an app handles ACTION_IMAGE_CAPTURE and the output file could be
     * created; otherwise it returns silently.
     */
    private void launchCamera() throws IOException {

        Intent inputImageIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if (inputImageIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File imageFile = null;
            try {
                imageFile = createImageFile();
            } catch (IOException ex) {
                return;
            }
            // Continue only if the File was successfully created
            if (imageFile != null && imageFile.exists()) {
                // The camera writes through a FileProvider content URI whose authority is the
                // package name plus ".provider", while cameraFileUri keeps the file: form for
                // reading the result back.
                inputImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".provider", imageFile));

                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    inputImageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // Started from the activity, so the result with request code 3 reaches the
                // activity, not this fragment.
                getActivity().startActivityForResult(inputImageIntent, 3);
            }
        }
    }

    /**
     * Returns the upload button to its clickable state after validation or upload ends; a null or
     * empty message restores it silently. It touches views, so it must run on the UI thread.
     */
    private void resetUploadButton(String exception) {

        uploadingLoader.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        uploadButton.setEnabled(true);
        uploadButton.setAlpha(1.0f);

        if (exception == null || exception.length() == 0) return;

        if (getContext() == null) return;
        Toast.makeText(getContext(), exception, Toast.LENGTH_SHORT).show();
    }

    /**
     * First step of loading: reads the user's verification source, stores it in preferences,
     * derives apiPath and then calls fetchKycFields, so field loading starts only after this
     * request succeeds.
     */
    private void fetchUserDetails() {

        UserApi userApi = new UserApi();

        try {
            userApi.fetchUserDetails(getContext(), new ResultCallback() {
                @Override
                public void onSuccess(StatusResult result) {

                    try {
                        JSONObject responseBody = new JSONObject(result.message);
                        // getString returns the JSON text of a nested object as well as a plain
                        // string value, so "kyc" parses whether it arrives nested or as an encoded
                        // string.
                        JSONObject kyc = new JSONObject(responseBody.getString("kyc"));

                        App.putPref(App.verificationSourceKey, kyc.getString("verification_source"));
                        // Read back from preferences rather than taken from the response, so the
                        // field equals the stored value.
                        verificationSource = App.getPref(App.verificationSourceKey);

                        if (verificationSource == null || verificationSource.equals("internal")) apiPath = "api/v1/";
                        else if (verificationSource.equals("external")) apiPath = "api/v2/";

                        fetchKycFields();
                        Log.v(tag, "GetUserDetails Fetch Successful");

                    } catch (JSONException jsonException) {
                        // A malformed body shows result.details and stops the chain, leaving the
                        // loader visible.
                        Toast.makeText(getContext(), result.details, Toast.LENGTH_SHORT).show();

                    }

                }

                @Override
                public void onFailure(StatusResult result) {

                    if (getContext() == null) return;
                    Toast.makeText(getContext(), result.details, Toast.LENGTH_SHORT).show();
                    Log.v(tag, "GetUserDetails Fetch Unsuccessful");


                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only for a file whose size in whole kilobytes is above 0 and at most
     * maxSizeInMb × 1024; an unresolvable path and both size limits show a toast, while an
     * exception returns false without one.
     */
    private boolean validateFileSize(Uri selectedFileUri) {

        try {

            // get file path
            String path = FileUtils.getPath(getActivity(), selectedFileUri);

            if (path == null) {
                Toast.makeText(getActivity(), "Unsupported file type", Toast.LENGTH_LONG).show();
            } else {

                File file = new File(path);
                // Integer division truncates: a 900-byte file counts as 0 KB and is rejected,
                // while a 1500-byte file counts as 1 KB.
                String length = String.valueOf(file.length() / 1024); // File Size in KB
                int fileSize = Integer.parseInt(length);


                if (fileSize <= 0) {
                    Toast.makeText(getActivity(), "File size should be more than 0KB", Toast.LENGTH_LONG).show();
                    return false;
                }

                // With maxSizeInMb at 5 the limit is 5120 KB, so a 5121 KB file fails and a 5120
                // KB file passes.
                if (fileSize > (maxSizeInMb * 1024)) {
                    Toast.makeText(getActivity(), "File size should not be more than " + maxSizeInMb + "MB", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;

            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Adds a field for "date" entries, prefilled with the fragment's creation date as d/M/yyyy; a
     * tap on its right-hand end opens showDatePicker.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addDateInputField(AppNotice field) {

        TextInputLayout textInputLayout = (TextInputLayout) getLayoutInflater().inflate(R.layout.material_textinputlayout, formLayout, false);

        final TextInputEditText textInputEditText = (TextInputEditText) getLayoutInflater().inflate(R.layout.material_textinputtextdate, textInputLayout, false);


        textInputEditText.setText(String.valueOf(currentDay) + "/" + (currentMonth + 1) + "/" + currentYear);
        textInputEditText.setMaxLines(1);

        // Same right-edge test as the dropdown; touches elsewhere fall through to normal text
        // handling.
        textInputEditText.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (textInputEditText.getRight() - textInputEditText.getTotalPaddingRight())) {
                    showDatePicker(textInputEditText);
                    return true;
                }
            }
            return false;
        });

        textInputEditText.setHint(field.getTitle());
        textInputEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                textInputEditText.setHint(field.getLink());
            } else {
                textInputEditText.setHint(field.getTitle());
            }
        });

        textInputEditText.setOnLongClickListener(view -> {
            textInputEditText.requestFocus();
            return false;
        });

        textInputLayout.addView(textInputEditText);

        textInputLayout.setLayoutParams(fieldParams);

        formLayout.addView(textInputLayout);

    }

    /**
     * Returns the content resolver's MIME type for the URI, which can be null when the provider
     * reports none.
     */
    String getMimeType(Uri uri) {
        ContentResolver cr = getActivity().getContentResolver();
        return cr.getType(uri);
    }

    /**
     * Shows a dialog offering gallery or camera for the given field; the listeners are attached
     * after show but act only on later taps.
     */
    void showFileSourceDialog(AppNotice field){

        View customView = getLayoutInflater().inflate(R.layout.dialog_file_selection, null);

        TextView tvTitle = customView.findViewById(R.id.tvTitle);
        tvTitle.setText(field.getTitle());

        Button galleryButton = customView.findViewById(R.id.btnGallery);
        Button cameraButton = customView.findViewById(R.id.btnCamera);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(customView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();

        cameraButton.setOnClickListener(view -> {
            dialog.dismiss();
            // The dialog closes first; without permission, checkPermissions asks for it and
            // nothing else happens on this tap.
            if (checkPermissions()) {
                try {
                    launchCamera();
                } catch (IOException e) {
                    e.printStackTrace();
                }
             }
        });

        galleryButton.setOnClickListener(view -> {

                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                // Without read permission only the request with code 15 is made; the picker opens
                // on a later tap once granted.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 15);
                } else {

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Any type is offered; filtering against the tile's MIME list happens when the
                    // result reaches handleSelectedUri.
                    intent.setType("*/*");

                    // The result with request code 1 goes to the activity.
                    getActivity().startActivityForResult(intent, 1);
                }

                dialog.dismiss();

        });
    }

    /**
     * Routes the four buttons by id; the upload branch validates, checks the documents and starts
     * submission.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == uploadButton.getId()) {

            // to prevent multiple clicks
            uploadButton.setEnabled(false);
            // The button stays disabled until resetUploadButton or showVerified runs.
            uploadButton.setAlpha(0.5f);

            boolean success = false;

            if (getContext() == null) {
                Toast.makeText(getContext(), "Error occurred, Please press the upload button again.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Client-side validation runs only for the "internal" source; FormUtils matches views
            // to kycFields through their tags.
            if (verificationSource.equals("internal")) {
                try {
                    success = FormUtils.validateFields(formLayout, kycFields, getContext());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                if (!success) {
                    getActivity().runOnUiThread(() -> {
                        resetUploadButton("");
                    });
                    return;
                }
            }

            // Two image fields with one chosen document fail here with a toast, and the button
            // comes back.
            if (selectedDocuments.size() != imageFieldCount) {
                Toast.makeText(getActivity(), "Please Select All Documents", Toast.LENGTH_LONG).show();

                getActivity().runOnUiThread(() -> {
                    resetUploadButton("");
                });
            }else {


                // The upload runs off the UI thread; its callbacks reach the views through
                // runOnUiThread or handleUploadError.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        if (getActivity() == null) return;

                        try {
                            userApi.uploadKycImages(apiPath, getContext(), selectedDocuments, new ResultCallback() {
                                @Override
                                public void onSuccess(StatusResult result) {

                                    // For any source other than "external" the upload response is
                                    // merged with the form values by FormUtils.buildKycJson and
                                    // sent with updateKyc; the verified panel shows only after
                                    // that second call succeeds.
                                    if (!verificationSource.equals("external")) {

                                        try {
                                            JSONObject jsonResponse = new JSONObject(result.message);
                                            jsonResponse = FormUtils.buildKycJson(jsonResponse, formLayout, kycFields, getContext());

                                            // A null result from buildKycJson restores the button
                                            // without a message.
                                            if (jsonResponse != null)
                                                userApi.updateKyc(apiPath, getContext(), jsonResponse, new ResultCallback() {
                                                    @Override
                                                    public void onSuccess(StatusResult result) {

                                                        if (getActivity() == null) return;

                                                        try {
                                                            getActivity().runOnUiThread(() -> showVerified());
                                                        } catch (NullPointerException ignored) {
                                                        }


                                                    }

                                                    @Override
                                                    public void onFailure(StatusResult result) {

                                                        handleUploadError(result);

                                                    }
                                                });
                                            else {
                                                if (getActivity() == null) return;

                                                try {
                                                    getActivity().runOnUiThread(() -> resetUploadButton(""));
                                                } catch (NullPointerException ignored) {
                                                }
                                            }
                                        } catch (JSONException jsonException) {
                                            // An upload response that is not JSON is reported as a
                                            // server error.
                                            StatusResult statusResult = new StatusResult(false, "", "Server error, Try again");
                                            handleUploadError(statusResult);
                                        }
                                    } else {

                                        // External sources finish after the image upload alone.
                                        if (getActivity() == null) return;

                                        try {
                                            getActivity().runOnUiThread(() -> showVerified());
                                        } catch (NullPointerException ignored) {
                                        }

                                    }
                                }

                                @Override
                                public void onFailure(StatusResult result) {

                                    handleUploadError(result);

                                }
                            });
                        } catch (JSONException jsonException) {
                            StatusResult statusResult = new StatusResult(false, "", "Server error, Try again");
                            handleUploadError(statusResult);
                        }
                    }
                };

                thread.start();
                uploadingLoader.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.GONE);
            }

        } else if (view.getId() == exitButton.getId()) {

            if (getActivity() == null) return;
            // Leaving through this button stores "true" under the KYC success key; cancel and back
            // leave without it.
            App.putPref(App.kycSuccessKey, "true");
            getActivity().onBackPressed();

        } else if ((view.getId() == cancelButton.getId()) || view.getId() == backButton.getId()) {
            if (getActivity() == null) return;
            getActivity().onBackPressed();

        }



    }

    // Receiver
    private BroadcastReceiver kycReceiver = new BroadcastReceiver() {

        // Handles three local broadcast actions: a picked file whose URI is in the "uri" extra, a
        // finished camera shot, and a camera-permission notice that retries launching the camera;
        // registered in onCreate and removed in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) return;
            if (action.equals("com.fentalin.kycfragment.broadcast")) {
                Bundle bundles = intent.getExtras();
                if (bundles == null) return;

                Uri uri = (Uri) bundles.get("uri");
                // Size is checked before type, so an oversized file of a wrong type reports the
                // size.
                if (!validateFileSize(uri)) return;
                handleSelectedUri(uri, false);
            }
            else if (action.equals("com.fentalin.kycfragment.camera.broadcast")) {
                Uri uri;
                try {
                    // A null cameraFileUri makes Uri.parse throw, so a camera result with no photo
                    // file created is ignored.
                    uri = Uri.parse(cameraFileUri);
                } catch (NullPointerException e) {
                    return;
                }
                if (uri == null) return;
                File file = new File(uri.getPath());

                // Decodes the full photo to show it; if reading fails the method returns before
                // the scan and the photo is not recorded.
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                    setPreviewBitmap(bitmap);

                } catch (IOException | OutOfMemoryError ignored) {
                    return;
                }

                // Scanning adds the photo to the media store, and the URI the scanner returns, not
                // the file: one, is what gets validated and recorded.
                MediaScannerConnection.scanFile(getActivity(), new String[]{uri.getPath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // The scanner answers on a thread of its own, not the UI thread.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(() -> {
                                    if (!validateFileSize(uri)) return;
                                    handleSelectedUri(uri, true);
                                });
                            }
                        });

            }
            else if (action.equals("com.fentalin.app.permission.camera.broadcast")) {
                // Launches the camera only if both permissions are now granted.
                if (checkPermissions()) {
                    try {
                        launchCamera();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * The receiver is registered here and removed in onDestroy, so it spans the fragment's whole
     * life across view recreations.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getContext() == null) return;
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentalin.kycfragment.broadcast");
        filter.addAction("com.fentalin.kycfragment.camera.broadcast");
        filter.addAction("com.fentalin.app.permission.camera.broadcast");
        broadcastManager.registerReceiver(kycReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_kyc, container, false);

        // The request starts before bindViews; its callbacks use loader, formLayout and
        // bottomButtonContainer, which bindViews must have set by the time they run.
        fetchUserDetails();

        bindViews(view);

        // allowedMimeTypes must exist before any tile tap clears it, and userApi before the upload
        // click.
        allowedMimeTypes = new ArrayList<>();
        userApi = new UserApi();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(kycReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shifts the previous CurrentFragment value into LastFragment and records "Kyc" as
        // current; each commit writes synchronously.
        String tempFragment = App.prefs.getString("CurrentFragment", "");
        App.prefsEditor.putString("LastFragment", tempFragment).commit();
        App.prefsEditor.putString("CurrentFragment", "Kyc").commit();
    }



}
