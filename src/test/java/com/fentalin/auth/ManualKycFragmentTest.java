/*
 * Drives the manual identity-verification form in MainActivity under Robolectric, from a newly
 * signed-up user whose verification_source is set on the server, to the verified panel and the KYC
 * status the server reports. fill types the text fields and picks a date and a country. pick and
 * photo supply images as results of started activities, matched by request code, after grant has
 * answered the app's permission requests. The email field, set by start, is how kycStatus finds
 * the user again. Two tests use hold() to delay the server's answers until the form has been left,
 * and a last test sends back an empty payment-app result.
 */
package com.fentalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.webview.Page;
import com.google.android.material.textfield.TextInputLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Both classes are installed as Robolectric shadows for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.class, ManualKycFragmentTest.MediaScanner.class})
public class ManualKycFragmentTest {

    /** The device's media scanner: it indexes the photo and answers with its Uri, from a thread of its own. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Calls the listener with the first path and a file Uri for it on a new thread, then joins
         * that thread, so the callback has finished before scanFile returns; any further paths are
         * ignored.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) throws InterruptedException {
            Thread scan = new Thread(() -> callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0]))));
            scan.start();
            scan.join();
        }
    }

    // Address of the user made by start; kycStatus looks the user up by it, so start must run
    // first in each test.
    private String email;

    @Test
    public void aNewUserFillsTheFormAddsBothImagesAndSeesTheVerifiedPanel() throws Exception {
        MainActivity activity = open("internal");
        LinearLayout form = activity.findViewById(R.id.kycForm);
        fill(form);
        // fill covers children 0 to 6; children 8 and 9 take the images, the first from the
        // gallery and the second from the camera.
        pick(activity, form.getChildAt(8), jpeg(activity, "pan.jpg"));
        photo(activity, form.getChildAt(9));
        uploadToTheVerifiedPanel(activity);
        leave(activity, R.id.exitKyc);
    }

    @Test
    public void anEmptyFieldAMissingAndATooLargeImageAreRefused() throws Exception {
        MainActivity activity = open("internal");
        LinearLayout form = activity.findViewById(R.id.kycForm);
        View upload = activity.findViewById(R.id.upload_kycform);
        // An untouched form is refused on its first field, before any image check.
        upload.performClick();
        assertEquals("first_name cannot be empty", ShadowToast.getTextOfLatestToast());

        fill(form);
        pick(activity, form.getChildAt(9), jpeg(activity, "selfie.jpg"));
        // 6 × 1024 × 1024 = 6291456 zero bytes, above the 5 MB limit the toast names, so the pick
        // at child 8 is refused and that field stays empty.
        File large = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "large.jpg");
        Files.write(large.toPath(), new byte[6 * 1024 * 1024]);
        pick(activity, form.getChildAt(8), large);
        assertEquals("File size should not be more than 5MB", ShadowToast.getTextOfLatestToast());
        // With child 8 still empty, the upload stops at the document check, and the server keeps
        // the status not_submitted.
        upload.performClick();
        assertEquals("Please Select All Documents", ShadowToast.getTextOfLatestToast());
        assertEquals("not_submitted", kycStatus());
        leave(activity, R.id.cancel_kycform);
    }

    @Test
    public void anExternalSourceTakesTheImagesAloneFromVersionTwo() throws Exception {
        MainActivity activity = open("external");
        LinearLayout form = activity.findViewById(R.id.kycForm);
        // With an external source the form holds only the two image fields, at children 0 and 1.
        assertEquals(2, form.getChildCount());
        // Both images come from the gallery; pick sees the permission already granted on the
        // second call and expects no new request.
        pick(activity, form.getChildAt(0), jpeg(activity, "identity.jpg"));
        pick(activity, form.getChildAt(1), jpeg(activity, "selfie.jpg"));
        uploadToTheVerifiedPanel(activity);
    }

    @Test
    public void leavingBeforeTheCountriesArriveIsQuiet() throws Exception {
        // The stand-in answers one request at a time: held from the form's first field on, it
        // sends the country list after the user left.
        MainActivity activity = start("internal");
        // The first hold keeps back the answer for the form's fields; the one-element array lets
        // the listener below swap in a new latch.
        CountDownLatch[] release = {hold()};
        Page.current().fire("launchManualKycForm", "");
        ((ViewGroup) activity.findViewById(R.id.kycForm)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // On the first child added after the first latch opened, a second hold is taken,
                // so the next answer, the country list, waits; later children find that latch
                // still closed and take no further hold.
                if (release[0].getCount() == 0) release[0] = hold();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Lets the fields through; the form is built while the second hold blocks the countries.
        release[0].countDown();
        Page.await(() -> activity.findViewById(R.id.bottomButtonContainer).isShown());
        leave(activity, R.id.cancel_kycform);
        // The held answer is let through only after the form is gone.
        release[0].countDown();
        // Gives the late answer a second to arrive and the main looper a turn to deliver it; the
        // test fails only if that delivery throws.
        Thread.sleep(1000);
        Host.idle();
    }

    @Test
    public void leavingBeforeTheFieldsArriveIsQuiet() throws Exception {
        MainActivity activity = start("internal");
        // Taken before the launch event, so the fields cannot be answered until the form has
        // already been left.
        CountDownLatch release = hold();
        Page.current().fire("launchManualKycForm", "");
        leave(activity, R.id.cancel_kycform);
        release.countDown();
        // Four rounds of a 500 ms sleep and idling let the late answer come in and reach the
        // departed form.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(500);
            Host.idle();
        }
    }

    @Test
    public void aPaymentAppAnsweringRequestOneWithoutDataIsIgnored() throws Exception {
        MainActivity activity = (MainActivity) Host.launch(null);
        Page.current().fire("launchUpiIntent", "upi://pay?pa=shop@bank&am=10");
        // Returns RESULT_OK with no Intent for request code 1; the activity must stay open.
        shadowOf(activity).receiveResult(started(activity, 1), Activity.RESULT_OK, null);
        Host.idle();
        assertFalse(activity.isFinishing());
    }

    // Fires the page event that opens the form and waits until its bottom button bar is shown,
    // which the tests take as the form being ready.
    private MainActivity open(String verificationSource) throws Exception {
        MainActivity activity = start(verificationSource);
        Page.current().fire("launchManualKycForm", "");
        Page.await(() -> activity.findViewById(R.id.bottomButtonContainer).isShown());
        return activity;
    }

    /** A new user with the given verification source, on the web app. */
    private MainActivity start(String verificationSource) throws Exception {
        // Signs up a new user and records the email, then sets verification_source on the server;
        // the internal and external tests show this value deciding the form's layout.
        MainActivity activity = (MainActivity) Host.launch(null);
        email = Host.signUp().getJSONObject("user").getString("email");
        Host.server().updateUser(new JSONObject().put("email", email).put("verification_source", verificationSource));
        Host.fileProvider();
        return activity;
    }

    /** Keeps the stand-in from answering until the latch given back opens. */
    private static CountDownLatch hold() {
        // held opens only once the new thread owns the server object's monitor, so hold returns
        // with that lock already taken; the thread keeps it until release opens, and any code
        // synchronizing on the same object waits meanwhile.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        new Thread(() -> {
            try {
                synchronized (Host.server()) {
                    held.countDown();
                    release.await();
                }
            } catch (Exception e) {
                // Rethrown unchecked because the Runnable cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        }).start();
        try {
            held.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return release;
    }

    private void uploadToTheVerifiedPanel(MainActivity activity) throws Exception {
        activity.findViewById(R.id.upload_kycform).performClick();
        View verified = activity.findViewById(R.id.kyc_verified);
        // Page.await waits for the panel; the assertion below fails the test if it never showed.
        Page.await(verified::isShown);
        assertTrue(verified.isShown());
        // The server must now record the submission.
        assertEquals("submitted", kycStatus());
    }

    // Taps the given button, runs pending main-thread work so the fragment transaction commits,
    // and checks that no fragment is tagged manualkyc any longer.
    private static void leave(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        Host.idle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("manualkyc"));
    }

    private String kycStatus() throws Exception {
        // Sends an update that carries only the email and reads kyc.status from the user object
        // given back.
        return Host.server().updateUser(new JSONObject().put("email", email)).getJSONObject("kyc").getString("status");
    }

    /** Types the text fields and picks a date of birth and the first country, as the settings file asks. */
    private static void fill(LinearLayout form) throws Exception {
        // Children 0 to 5 in order: the empty string leaves child 1 blank, and null skips child 3,
        // the date field, which is set through its picker below.
        String[] texts = {"Asha", "", "Rao", null, "ABCDE1234F", "12 Park Street, Kolkata 700016"};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) ((TextInputLayout) form.getChildAt(i)).getEditText().setText(texts[i]);
        }
        form.getChildAt(3).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May, giving 17 May 1990.
        picker.getDatePicker().updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AutoCompleteTextView country = (AutoCompleteTextView) ((TextInputLayout) form.getChildAt(6)).getEditText();
        // The country list fills in after the form appears, so the adapter is awaited before item
        // 0 is picked through the field's own click listener.
        Page.await(() -> country.getAdapter() != null);
        country.getOnItemClickListener().onItemClick(null, country.getAdapter().getView(0, null, form), 0, 0);
    }

    /** Taps the image field and Gallery, grants the permission once and answers the picker with the file. */
    private static void pick(MainActivity activity, View field, File file) {
        // Checked before the tap because a permission granted by an earlier pick in the same test
        // is not asked for again, and grant would then find no matching request.
        boolean asks = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        field.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        // The app must have asked with request code 15.
        if (asks) grant(activity, 15, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The gallery answer goes back on request code 1 as a content Uri under the
        // com.fentalin.provider authority.
        shadowOf(activity).receiveResult(started(activity, 1), Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(activity, "com.fentalin.provider", file)));
        // Lets the app read and check the file on the main looper before the test goes on.
        Host.idle();
    }

    /** Taps the image field and Camera, grants the permissions; the camera app writes a photo where asked. */
    private static void photo(MainActivity activity, View field) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent resolves in
        // Robolectric's package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        field.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
        // The app must ask for both permissions together with request code 18.
        grant(activity, 18, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Host.idle();
        // The capture is started with request code 3 and carries its output Uri in EXTRA_OUTPUT.
        Intent capture = started(activity, 3);
        // Acts as the camera app by writing a JPEG to the Uri the app supplied.
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(noise(), "jpg", out);
        }
        // RESULT_OK with no data, so the app has to read the photo from the Uri it chose.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Host.idle();
    }

    /** The user grants what the app asked for and the system answers the activity. */
    private static void grant(MainActivity activity, int requestCode, String... permissions) {
        // Fails unless the app's latest permission request used this code.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // A new int[] holds only zeros, and PERMISSION_GRANTED is 0, so every permission is
        // reported as granted.
        activity.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
    }

    // Drains started-for-result intents until one with the given request code appears; any with
    // another code are consumed and cannot be fetched again.
    private static Intent started(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        return started.intent;
    }

    // Writes a noise JPEG under the app's external Pictures folder, creating the folder first, and
    // returns the file for pick.
    private static File jpeg(Context context, String name) throws IOException {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        ImageIO.write(noise(), "jpg", file);
        return file;
    }

    private static BufferedImage noise() {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // The fixed seed 1 gives the same 300 × 300 random-coloured pixels on every run.
        Random random = new Random(1);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) image.setRGB(x, y, random.nextInt());
        }
        return image;
    }
}
