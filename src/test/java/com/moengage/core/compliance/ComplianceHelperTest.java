/*
 * Checks that a compliance clear wipes the SDK's stored state on the device. Before each test,
 * setup registers the SDK's content provider and stores two user attributes. It also marks the
 * device registered, creates an "inapp" database and a cache file, and posts one notification.
 * Each test then runs clearData with a compliance type and waits for the SDK's task executor
 * before checking what is left. An OTHER request removes all of this except the APP_UUID
 * attribute. A GDPR request also keeps the posted notification.
 */
package com.moengage.core.compliance;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.moe.pushlibrary.providers.PushProvider;
import com.moengage.core.SdkConfig;
import com.moengage.core.internal.type.ComplianceType;
import com.moengage.core.storage.RepositoryProvider;
import com.moengage.core.storage.repository.CompositeRepository;
import com.moengage.core.task.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComplianceHelperTest {

    private Context context;
    private Uri attributes;
    private CompositeRepository repository;
    private NotificationManager notifications;

    @Before
    public void storeSdkData() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The provider is registered under the authority built from the package name, so inserts
        // and queries through the content resolver reach it.
        Robolectric.setupContentProvider(PushProvider.class, context.getPackageName() + ".moengage.provider");
        attributes = PushProvider.UserAttributes.getUri(context);
        // APP_UUID is the attribute the clear must keep, and email is one it must remove.
        storeAttribute("APP_UUID", "uuid-1");
        storeAttribute("email", "user@example.com");
        repository = RepositoryProvider.INSTANCE.getRepository(context, SdkConfig.getInstance());
        repository.setRegistered(true);
        // The database is opened and closed only so that a file named inapp exists.
        context.openOrCreateDatabase("inapp", Context.MODE_PRIVATE, null).close();
        // The assertion confirms the file is newly created, so the later empty-cache check shows
        // that the clear removed it.
        assertTrue(new File(context.getCacheDir(), "image").createNewFile());
        notifications = context.getSystemService(NotificationManager.class);
        // This single notification is what the notification counts in the tests look for.
        notifications.notify(1, new Notification.Builder(context, "push").build());
    }

    @Test
    public void clearsTheSdkDataButTheAppUuid() throws Exception {
        clearData(ComplianceType.OTHER);

        assertEquals(Arrays.asList("APP_UUID"), storedAttributeNames());
        assertFalse(repository.isRegistered());
        assertFalse(Arrays.asList(context.databaseList()).contains("inapp"));
        // list() gives the names in the cache dir, so zero means the image file is gone.
        assertEquals(0, context.getCacheDir().list().length);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aGdprRequestSkipsTheDataCleaner() throws Exception {
        clearData(ComplianceType.GDPR);

        assertEquals(Arrays.asList("APP_UUID"), storedAttributeNames());
        // The notification from setup is still there after a GDPR clear.
        assertEquals(1, shadowOf(notifications).size());
    }

    private void clearData(ComplianceType type) throws InterruptedException {
        new ComplianceHelper().clearData(context, type);
        // The executor runs its tasks in order: once this one has run, clearData's has too.
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().submit(done::countDown);
        // The five-second bound makes a stalled executor fail the test instead of hanging it.
        assertTrue(done.await(5, SECONDS));
    }

    private void storeAttribute(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("attribute_name", name);
        values.put("attribute_value", value);
        context.getContentResolver().insert(attributes, values);
    }

    private List<String> storedAttributeNames() {
        List<String> names = new ArrayList<>();
        // Only the attribute_name column is read, and try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(attributes, new String[]{"attribute_name"}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
