/*
 * Gathers active subscriptions from the "/subscription" content of each listed package's ".scp"
 * provider and merges them into one array. Rows are keyed by app and product, expired rows are
 * dropped, and when several packages report the same pair the row with the largest updatedAt
 * supplies expiresAt and updatedAt. A package whose query fails or gives no cursor adds nothing,
 * and the result is an empty array, not null, when nothing is found.
 */
package com.ixrivel.subscriptionsharing;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.function.Supplier;

public class FindSubscriptionsTask implements Supplier<SharedContentAdapter.Subscription[]> {
    private final ContentResolver resolver;
    private final String[] packageNames;

    public FindSubscriptionsTask(ContentResolver resolver, String[] packageNames) {
        this.resolver = resolver;
        this.packageNames = packageNames;
    }

    @Override
    public SharedContentAdapter.Subscription[] get() {
        return FindSubscriptionsTask.FindSubscriptions(resolver, packageNames);
    }

    public static SharedContentAdapter.Subscription[] FindSubscriptions(ContentResolver resolver, String[] packageNames) {
        var subscriptions = new HashMap<String, SharedContentAdapter.Subscription>();
        // Seconds since the epoch, so expiresAt from the providers is compared as a seconds value.
        var now = System.currentTimeMillis() / 1000;

        for (String packageName : packageNames) {
            String authority = packageName + ".scp";

            try (var cursor = resolver.query(Uri.parse("content://" + authority + "/subscription"), null, null, null, null)) {
                // A null cursor ends the loop at once; try-with-resources still closes a non-null
                // one.
                while (cursor != null && cursor.moveToNext()) {
                    var appIndex = cursor.getColumnIndex("app");
                    var productIndex = cursor.getColumnIndex("product");
                    var expiresAtIndex = cursor.getColumnIndex("expiresAt");
                    var updatedAtIndex = cursor.getColumnIndex("updatedAt");

                    long expiresAt = cursor.getLong(expiresAtIndex);

                    // A subscription expiring exactly now already counts as expired.
                    if (expiresAt <= now) {
                        continue;
                    }

                    String app = cursor.getString(appIndex);
                    String product = cursor.getString(productIndex);
                    long updatedAt = cursor.getLong(updatedAtIndex);
                    // Rows for the same app and product from different packages share one map
                    // entry through this key.
                    String key = app + "#" + product;
                    var subscription = subscriptions.get(key);

                    if (subscription == null) {
                        subscription = new SharedContentAdapter.Subscription();
                        subscription.app = app;
                        subscription.product = product;
                        subscription.expiresAt = expiresAt;
                        subscription.updatedAt = updatedAt;
                        subscriptions.put(key, subscription);
                    } else if (updatedAt > subscription.updatedAt) {
                        subscription.expiresAt = expiresAt;
                        subscription.updatedAt = updatedAt;
                    }
                }
            } catch (final Exception e) {
                // Rows merged from this cursor before the failure stay in the map.
                Log.d("SubscriptionSharing", String.format("Failed to query subscriptions for %s: %s", packageName, e));
            }
        }

        var values = subscriptions.values();
        // Order follows HashMap iteration and is not tied to package order.
        return values.toArray(new SharedContentAdapter.Subscription[values.size()]);
    }
}
