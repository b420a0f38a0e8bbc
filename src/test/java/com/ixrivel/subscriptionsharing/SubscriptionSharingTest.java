/*
 * Robolectric tests for SharedContentAdapter and SharedContentProvider. The adapter's setters
 * write through the provider of the OWN package, and its lookups take a list of package names and
 * query the provider at each "<package>.scp" authority. When the same value turns up in several
 * packages, the lookups keep the one with the later updatedAt. installOtherApp registers a second
 * provider under OTHER, with its own package name and files directory, so that merging across
 * packages can be tested. insert() writes rows straight to any package's provider, skipping the
 * adapter, and uri() builds the content URIs both helpers and the assertions use.
 */
package com.ixrivel.subscriptionsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionSharingTest {
    /**
     * The package whose provider receives the adapter's writes in these tests.
     */
    private static final String OWN = "com.ixrivel.masha.bear.coloring";
    private static final String OTHER = "com.ixrivel.other";
    /**
     * No provider is registered for this package, so lookups must pass over it.
     */
    private static final String MISSING = "com.example.missing";
    /**
     * Seconds since the epoch, one hour ahead. So FUTURE - 7200 is an hour in the past.
     */
    private static final long FUTURE = System.currentTimeMillis() / 1000 + 3600;

    /**
     * JUnit makes a new instance per test, so each test gets its own adapter.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedContentAdapter adapter = new SharedContentAdapter(app);

    @Before
    public void clearMessages() {
        // The async test counts messages in the static list, so it must start empty.
        UnityPlayer.messages.clear();
    }

    @Test
    public void idsAndSubscriptionsSetThroughTheAdapterAreFoundAgain() {
        adapter.SetSharingId("sharing-1", 100);
        adapter.SetClientId("client-1", 200);
        adapter.AddSubscription("app", "premium", FUTURE, 300);

        // MISSING comes first, so a lookup has to get past an unknown authority and still find
        // OWN.
        String[] packageNames = {MISSING, OWN};
        var sharingId = adapter.FindSharingId(packageNames);
        assertEquals("sharing-1", sharingId.id);
        assertEquals(100, sharingId.updatedAt);
        var clientId = adapter.FindClientId(packageNames);
        assertEquals("client-1", clientId.id);
        assertEquals(200, clientId.updatedAt);
        var subscriptions = adapter.FindSubscriptions(packageNames);
        assertEquals(1, subscriptions.length);
        assertEquals("app", subscriptions[0].app);
        assertEquals("premium", subscriptions[0].product);
        assertEquals(FUTURE, subscriptions[0].expiresAt);
        assertEquals(300, subscriptions[0].updatedAt);

        // With only unknown packages, the lookup returns null rather than throwing.
        assertNull(adapter.FindSharingId(new String[] {MISSING}));
    }

    @Test
    public void theLaterUpdatedAtWinsAcrossAuthorities() {
        installOtherApp();
        adapter.SetSharingId("own-sharing", 100);
        // OTHER's sharing id has updatedAt 200 against OWN's 100, so OTHER's wins. For the client
        // id, OWN's 300 beats OTHER's 200.
        insert(OTHER, "/sharingId", "id", "other-sharing", "updatedAt", 200L);
        adapter.SetClientId("own-client", 300);
        insert(OTHER, "/clientId", "id", "other-client", "updatedAt", 200L);

        String[] packageNames = {OWN, OTHER};
        assertEquals("other-sharing", adapter.FindSharingId(packageNames).id);
        assertEquals("own-client", adapter.FindClientId(packageNames).id);
    }

    @Test
    public void addingASubscriptionTwiceKeepsOneEntryWithTheLaterValues() {
        adapter.AddSubscription("app", "premium", FUTURE, 1);
        adapter.AddSubscription("app", "premium", FUTURE + 10, 2);

        // Queries OWN's provider directly to count stored rows, which the adapter's merged lookup
        // would hide.
        try (Cursor cursor = app.getContentResolver().query(uri(OWN, "/subscription"), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToNext();
            assertEquals(FUTURE + 10, cursor.getLong(cursor.getColumnIndex("expiresAt")));
            assertEquals(2, cursor.getLong(cursor.getColumnIndex("updatedAt")));
        }
    }

    @Test
    public void findSubscriptionsDropsExpiredOnesAndMergesAcrossPackagesByUpdatedAt() {
        installOtherApp();
        // Expires an hour ago, so it must be dropped.
        adapter.AddSubscription("app", "expired", FUTURE - 7200, 1);
        adapter.AddSubscription("app", "monthly", FUTURE, 9);
        adapter.AddSubscription("app", "yearly", FUTURE, 1);
        // For monthly, OWN has updatedAt 9 against 5 here, so OWN's FUTURE is kept. For yearly,
        // OWN has 1 against 5, so this FUTURE + 2 is kept.
        insert(OTHER, "/subscription", "app", "app", "product", "monthly", "expiresAt", FUTURE + 1, "updatedAt", 5L);
        insert(OTHER, "/subscription", "app", "app", "product", "yearly", "expiresAt", FUTURE + 2, "updatedAt", 5L);

        var subscriptions = adapter.FindSubscriptions(new String[] {OWN, OTHER});
        // Sorted by product because the assertions do not rely on the order the lookup returns.
        Arrays.sort(subscriptions, Comparator.comparing(subscription -> subscription.product));
        assertEquals(2, subscriptions.length);
        assertEquals("monthly", subscriptions[0].product);
        assertEquals(FUTURE, subscriptions[0].expiresAt);
        assertEquals("yearly", subscriptions[1].product);
        assertEquals(FUTURE + 2, subscriptions[1].expiresAt);
    }

    @Test
    public void storedContentIsTrustedOnlyWhileItsSignatureMatches() throws Exception {
        adapter.SetSharingId("sharing-1", 100);
        // Each newProvider() is a fresh instance, so the query reads the content file from disk.
        assertEquals(1, newProvider().query(uri(OWN, "/sharingId"), null, null, null, null).getCount());

        // The provider keeps a package's content in "<package>.scp" under its files directory.
        File content = new File(app.getFilesDir(), OWN + ".scp");
        // Editing the stored text without updating its signature must make the provider return no
        // rows.
        Files.writeString(content.toPath(), Files.readString(content.toPath()).replace("sharing-1", "forged"));
        assertEquals(0, newProvider().query(uri(OWN, "/sharingId"), null, null, null, null).getCount());
    }

    @Test
    public void asyncFormsDeliverTheirResultToTheGame() throws Exception {
        adapter.SetSharingId("sharing-1", 100);
        adapter.SetClientId("client-1", 200);
        adapter.AddSubscription("app", "premium", FUTURE, 300);
        String[] packageNames = {OWN};
        // Each async call returns its task id at once; the reply later carries that id.
        long[] taskIds = {
                adapter.FindSharingIdAsync(packageNames),
                adapter.FindClientIdAsync(packageNames),
                adapter.FindSubscriptionsAsync(packageNames),
        };

        // Waits up to 10000 ms, in 10 ms steps, for all three replies; the assertion below then
        // fails if any are missing.
        for (int waited = 0; UnityPlayer.messages.size() < 3 && waited < 10000; waited += 10) {
            Thread.sleep(10);
        }
        assertEquals(3, UnityPlayer.messages.size());
        for (String[] message : UnityPlayer.messages) {
            assertEquals("SubscriptionSharing", message[0]);
            assertEquals("OnAsyncTaskCompletion", message[1]);
            // The third part of each message is JSON holding the task's name, its id and its
            // result.
            var json = new JSONObject(message[2]);
            // Matching replies by name means the test does not depend on which task finishes
            // first.
            switch (json.getString("name")) {
                case "FindSharingIdAsync":
                    assertEquals(taskIds[0], json.getLong("id"));
                    assertEquals("sharing-1", json.getJSONObject("result").getString("id"));
                    break;
                case "FindClientIdAsync":
                    assertEquals(taskIds[1], json.getLong("id"));
                    assertEquals(200, json.getJSONObject("result").getLong("updatedAt"));
                    break;
                default:
                    assertEquals("FindSubscriptionsAsync", json.getString("name"));
                    assertEquals(taskIds[2], json.getLong("id"));
                    assertEquals("premium", json.getJSONArray("result").getJSONObject(0).getString("product"));
            }
        }
    }

    @Test
    public void aPathTheProviderDoesNotServeIsRefused() {
        var resolver = app.getContentResolver();
        // Both query and insert refuse a path the provider does not handle.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(uri(OWN, "/other"), null, null, null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(uri(OWN, "/other"), new ContentValues()));
    }

    // Another of the publisher's apps: the same provider, under that app's package and files.
    private void installOtherApp() {
        // mkdirs must create the directory now, so a second call in the same test fails.
        File files = new File(app.getFilesDir(), OTHER);
        assertTrue(files.mkdirs());
        // Overrides only the package name and files directory, so the second provider stores its
        // content apart from OWN's.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return OTHER;
            }

            @Override
            public File getFilesDir() {
                return files;
            }
        };
        var info = new ProviderInfo();
        // Follows the same "<package>.scp" pattern that uri() builds.
        info.authority = OTHER + ".scp";
        info.exported = true;
        var provider = new SharedContentProvider();
        provider.attachInfo(other, info);
        // Registers the provider so the resolver routes OTHER's URIs to it.
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }

    private SharedContentProvider newProvider() {
        return Robolectric.setupContentProvider(SharedContentProvider.class);
    }

    /**
     * Takes alternating keys and values; an odd count throws at the missing value.
     */
    private void insert(String packageName, String path, Object... keysAndValues) {
        var values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.putObject((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        app.getContentResolver().insert(uri(packageName, path), values);
    }

    private static Uri uri(String packageName, String path) {
        return Uri.parse("content://" + packageName + ".scp" + path);
    }
}
