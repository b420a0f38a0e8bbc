/*
 * Looks up an id stored by several apps and keeps the newest one. For each package name it queries
 * that app's content provider, whose authority is the package name plus ".scp", reads the first
 * row at the given path and keeps the id whose updatedAt is largest. As a Supplier it can run on a
 * background thread through CompletableFuture, while the static FindId serves callers that wait
 * for the answer.
 */
package com.ixrivel.subscriptionsharing;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.util.function.Supplier;

public class FindIdTask implements Supplier<SharedContentAdapter.Identifier> {
    private final ContentResolver resolver;
    private final String path;
    private final String[] packageNames;

    public FindIdTask(ContentResolver resolver, String path, String[] packageNames) {
        this.resolver = resolver;
        this.path = path;
        this.packageNames = packageNames;
    }

    @Override
    public SharedContentAdapter.Identifier get() {
        return FindIdTask.FindId(resolver, path, packageNames);
    }

    public static SharedContentAdapter.Identifier FindId(ContentResolver resolver, String path, String[] packageNames) {
        String latestId = null;
        long latestUpdatedAt = 0;

        // Example: packages A, B and C report updatedAt 100, 250 and 250; B wins with 250, since
        // only a strictly larger value replaces, so ties keep the earlier package. Because the
        // start value is 0, a row with updatedAt 0 or below never wins.
        for (String packageName : packageNames) {
            String authority = packageName + ".scp";

            // Try-with-resources closes each package's cursor; a null cursor, an empty result or
            // any exception only skips that package.
            try (var cursor = resolver.query(Uri.parse("content://" + authority + path), null, null, null, null)) {
                if (cursor == null) {
                    continue;
                }

                if (!cursor.moveToNext()) {
                    continue;
                }

                var idIndex = cursor.getColumnIndex("id");
                var updatedAtIndex = cursor.getColumnIndex("updatedAt");
                String id = cursor.getString(idIndex);
                long updatedAt = cursor.getLong(updatedAtIndex);

                if (updatedAt > latestUpdatedAt) {
                    latestId = id;
                    latestUpdatedAt = updatedAt;
                }
            } catch (final Exception e) {
                Log.d("SubscriptionSharing", String.format("Failed to query %s for %s: %s", path, packageName, e));
            }
        }

        // Null when no package gave a row with a positive updatedAt.
        if (latestId == null) {
            return null;
        }

        var identifier = new SharedContentAdapter.Identifier();
        identifier.id = latestId;
        identifier.updatedAt = latestUpdatedAt;
        return identifier;
    }
}
