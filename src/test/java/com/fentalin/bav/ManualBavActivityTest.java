/*
 * Tests of uploading a bank proof for an account that the server keeps waiting for a document.
 * proofForm registers a user, adds an account with the unknown ABCD bank code, and opens
 * ManualBavActivity through a page event. The upload button offers camera or gallery, and both
 * open CamScannerActivity. The tests answer that activity's activity-for-result intents by writing
 * a real file and calling receiveResult. Submitting turns the same scanner activity into a code
 * form, whose answer shows review, pending or error. Permissions are granted or denied on the
 * shadow application before the button is clicked.
 */
package com.fentalin.bav;

import static com.fentalin.bav.BavHost.type;
import static com.fentalin.bav.BavHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.fentalin.Host;
import com.fentalin.R;
import com.fentalin.services.UserApi;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualBavActivityTest {

    /**
     * The order matters, because the permission test compares this array with the request element
     * by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by proofForm, so every test calls proofForm before reading texted codes.
     */
    private JSONObject user;

    @Test
    public void aNewUserPhotographsAChequeAndTheProofGoesForReview() throws Exception {
        Activity manual = proofForm();
        // Permissions are granted before the click, so choosing a source starts it directly
        // without a permission request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Capture";
        // The capture intent is registered so that a package manager query for it finds an
        // activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        manual.findViewById(R.id.btnUploadProof).performClick();
        ShadowAlertDialog sources = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 0 is the camera and item 1 the gallery, as fromGallery also relies on.
        assertArrayEquals(new CharSequence[]{"Take new photo", "Select from gallery"}, sources.getItems());
        sources.clickOnItem(0);
        Activity scanner = Host.follow(manual);
        assertTrue(scanner instanceof CamScannerActivity);

        // The camera writes its photo where it is asked to and answers OK.
        ShadowActivity.IntentForResult capture = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The photo is written to the URI the scanner passed in EXTRA_OUTPUT, which is where it
        // reads the result.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // The test creates an 800 by 600 solid blue bitmap and saves it as a JPEG at quality
            // 90.
            Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is null, because the photo is delivered through the output file.
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertTrue(((ImageView) scanner.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);

        // Submit turns the same scanner activity into the code form.
        Activity otp = submit(scanner);
        type(otp, R.id.edtOtp, BavHost.wrongCode(BavHost.smsCode(user)));
        otp.findViewById(R.id.btnOtpSubmit).performClick();
        waitFor(() -> BavHost.shown(otp).contains("Invalid OTP") && otp.findViewById(R.id.rlOtpForm).isShown());
        type(otp, R.id.edtOtp, BavHost.smsCode(user));
        otp.findViewById(R.id.btnOtpSubmit).performClick();
        waitFor(() -> scanner.findViewById(R.id.rlBankVerifyReview).isShown());
        JSONObject details = new JSONObject(BavHost.await(callback -> new UserApi().fetchUserDetails(app, callback)).message);
        // After review shows, the server lists the first bank account as pending.
        assertEquals("pending", details.getJSONArray("bank_accounts").getJSONObject(0).getString("status"));

        scanner.findViewById(R.id.btnOkay).performClick();
        Host.idle();
        // Okay sends the main web view to the profile page.
        assertEquals("javascript:window.location.replace('https://m.fentalin.com/profile');", BavHost.webViewUrl());
    }

    @Test
    public void aFileOfNoKilobyteOrOverFourMegabytesIsRefusedAndBackAsksFirst() throws Exception {
        Activity manual = proofForm();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity scanner = fromGallery(manual);
        // A 500-byte file is under one kilobyte and is refused with the 0KB message.
        answerGallery(scanner, "empty.pdf", 500);
        scanner.findViewById(R.id.btnSubmit).performClick();
        assertEquals("File size should be more than 0KB", ShadowToast.getTextOfLatestToast());
        // Try again opens the source choice again, and item 1 picks the gallery.
        scanner.findViewById(R.id.btnTryAgain).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // 4097 times 1024 bytes is 4,195,328 bytes, one kilobyte over 4 MB, so the file is
        // refused.
        answerGallery(scanner, "large.pdf", 4097 * 1024);
        scanner.findViewById(R.id.btnSubmit).performClick();
        assertEquals("File size should not be more than 4MB", ShadowToast.getTextOfLatestToast());
        // Only the code sent by addAccount in proofForm exists, because neither refused file led
        // to a code request.
        assertEquals(1, BavHost.bankCodes(user));

        // While no account has been added, back asks for confirmation instead of closing.
        scanner.onBackPressed();
        assertEquals(Arrays.asList("Exit", "Your bank account is not added yet. Do you want to leave?", "No", "Yes"),
                Host.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void aPdfShowsAsItsIconAndAnUploadRefusedForAnotherReasonShowsPending() throws Exception {
        Activity manual = proofForm();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity scanner = fromGallery(manual);
        // A 3072-byte PDF falls within both size limits.
        answerGallery(scanner, "statement.pdf", 3 * 1024);
        // A PDF preview is the pdf drawable, not a decoded image.
        assertEquals(R.drawable.pdf, shadowOf(((ImageView) scanner.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        Activity otp = submit(scanner);
        // Meanwhile the session has ended on the server.
        BavHost.storeSession("ended", user);
        type(otp, R.id.edtOtp, BavHost.smsCode(user));
        otp.findViewById(R.id.btnOtpSubmit).performClick();
        // A refused upload ends in the pending panel, not in an error.
        waitFor(() -> scanner.findViewById(R.id.rlBankVerifyPending).isShown());
    }

    @Test
    public void aGatewayPageInsteadOfTheUploadsAnswerBringsTheCodeFormBack() throws Exception {
        Activity manual = proofForm();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity scanner = fromGallery(manual);
        answerGallery(scanner, "statement.pdf", 3 * 1024);
        Activity otp = submit(scanner);
        type(otp, R.id.edtOtp, BavHost.smsCode(user));
        // Only the upload after the code goes through the 502 gateway.
        HttpServer gateway = BavHost.gatewayDown();
        otp.findViewById(R.id.btnOtpSubmit).performClick();
        waitFor(() -> BavHost.shown(otp).contains("Something went wrong. Try after sometime.") && otp.findViewById(R.id.rlOtpForm).isShown());
        gateway.stop(0);
    }

    @Test
    public void aRefusedPermissionShowsThePermissionDialog() throws Exception {
        Activity manual = proofForm();
        shadowOf(app).denyPermissions(PERMISSIONS);
        manual.findViewById(R.id.btnUploadProof).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest request = shadowOf(manual).getLastRequestedPermission();
        // The same three permissions are requested, in the order of PERMISSIONS.
        assertEquals(List.of(PERMISSIONS), List.of(request.requestedPermissions));
        int[] refused = new int[PERMISSIONS.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every permission is reported as denied, which brings up the explanation dialog.
        manual.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertEquals(Arrays.asList(app.getString(R.string.camera_permission_message), "Back", "Settings"),
                Host.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The first started intent is the recorded permission request, and nothing follows it,
        // because Settings was never clicked.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(manual).getNextStartedActivity().getAction());
        assertNull(shadowOf(manual).getNextStartedActivity());
    }

    /** A new user whose bank account waits for a document opens the page's bank proof form. */
    private Activity proofForm() throws Exception {
        Activity main = Host.launch(null);
        user = BavHost.signedInUser("via_otp");
        // The ABCD bank code leaves the account waiting for a document, which is what the proof
        // form needs.
        BavHost.addAccount(user, "123456789012", "ABCD0001234");
        Host.fileProvider();
        Activity manual = BavHost.pageEvent(main, "launchManualBavForm");
        assertTrue(manual instanceof ManualBavActivity);
        // The form is visible only once the user's data has loaded.
        waitFor(() -> manual.findViewById(R.id.rlForm).isShown());
        return manual;
    }

    private static Activity fromGallery(Activity manual) {
        manual.findViewById(R.id.btnUploadProof).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return Host.follow(manual);
    }

    /** The gallery answers with a PDF the run made. */
    private static void answerGallery(Activity scanner, String name, int size) throws Exception {
        // The file is written under the app's external pictures directory.
        File file = new File(scanner.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The header is nine bytes, and the zero padding makes the file exactly size bytes
            // long; a size under 9 would throw.
            out.write("%PDF-1.4\n".getBytes());
            out.write(new byte[size - 9]);
        }
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The file is handed over as a content URI from FileProvider, as a gallery would return
        // it.
        Uri uri = FileProvider.getUriForFile(scanner, "com.fentalin.provider", file);
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the main looper so the scanner has handled the result before the test continues.
        Host.idle();
    }

    /** Submit asks for a code; the code form once it is sent. */
    private static Activity submit(Activity scanner) {
        scanner.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> scanner.findViewById(R.id.rlOtpForm).isShown());
        // The code form lives on the scanner itself, so no other activity is started.
        return scanner;
    }
}
