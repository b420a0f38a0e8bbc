/*
 * Bridge between a Unity game and the shared-content providers of related apps. The plain finders
 * run the task code on the caller's thread; the async finders run it on a background thread,
 * return a numeric task id at once and later report the result to Unity as a JSON string carrying
 * that id. The setters write this app's own values into its own ".scp" provider, the same
 * authority pattern the finders read from other packages. Identifier and Subscription carry the
 * values between these paths.
 */
package com.ixrivel.subscriptionsharing;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedContentAdapter {
    private final Context context;

    public SharedContentAdapter(Context context) {
        this.context = context;
    }

    /**
     * Same newest-wins lookup as FindClientId, on the "/sharingId" path; returns null when no
     * package has an id.
     */
    public Identifier FindSharingId(String[] packageNames) {
        return FindIdTask.FindId(context.getContentResolver(), "/sharingId", packageNames);
    }

    public Identifier FindClientId(String[] packageNames) {
        return FindIdTask.FindId(context.getContentResolver(), "/clientId", packageNames);
    }

    /**
     * Queries each package in turn on the calling thread and returns an empty array when none has
     * an active subscription.
     */
    public Subscription[] FindSubscriptions(String[] packageNames) {
        return FindSubscriptionsTask.FindSubscriptions(context.getContentResolver(), packageNames);
    }

    /**
     * Static, so task ids are shared by every adapter instance: the first call gets 1, the next 2,
     * and so on, letting Unity match each reply to its request.
     */
    private static long nextAsyncTaskId = 1;

    public long FindClientIdAsync(String[] packageNames) {
        long taskId = nextAsyncTaskId++;
        var resolver = context.getContentResolver();

        // supplyAsync without an executor runs the task on the common fork-join pool, and the
        // callback runs on whichever thread completes the future. Example reply:
        // {"name":"FindClientIdAsync","id":1,"result":{"id":…,"updatedAt":…}}.
        CompletableFuture.supplyAsync(new FindIdTask(resolver, "/clientId", packageNames)).whenComplete((Identifier identifier, Throwable e) -> {
            try {
                JSONObject result = null;

                // When no id is found the result key is left out, so Unity sees only the name and
                // task id.
                if (identifier != null) {
                    result = new JSONObject();
                    result.put("id", identifier.id);
                    result.put("updatedAt", identifier.updatedAt);
                }

                UnitySendMessage(BuildAsyncTaskResult("FindClientIdAsync", taskId, result, e));
            } catch (final Exception ex) {
                // A failure while building the JSON is only logged, so Unity gets no reply for
                // this task id.
                Log.e("SubscriptionSharing", String.format("Failed to build async operation result: %s", ex));
            }
        });

        return taskId;
    }

    public long FindSharingIdAsync(String[] packageNames) {
        long taskId = nextAsyncTaskId++;
        var resolver = context.getContentResolver();

        // Same flow as FindClientIdAsync on the "/sharingId" path, replying under the name
        // "FindSharingIdAsync".
        CompletableFuture.supplyAsync(new FindIdTask(resolver, "/sharingId", packageNames)).whenComplete((Identifier identifier, Throwable e) -> {
            try {
                JSONObject result = null;

                if (identifier != null) {
                    result = new JSONObject();
                    result.put("id", identifier.id);
                    result.put("updatedAt", identifier.updatedAt);
                }

                UnitySendMessage(BuildAsyncTaskResult("FindSharingIdAsync", taskId, result, e));
            } catch (Exception ex) {
                Log.e("SubscriptionSharing", String.format("Failed to build async operation result: %s", ex));
            }
        });

        return taskId;
    }

    public long FindSubscriptionsAsync(String[] packageNames) {
        long taskId = nextAsyncTaskId++;
        var resolver = context.getContentResolver();

        CompletableFuture.supplyAsync(new FindSubscriptionsTask(resolver, packageNames)).whenComplete((Subscription[] subscriptions, Throwable e) -> {
            try {
                // Unlike the id lookups, the result here is an array that is empty when nothing is
                // active, so a successful reply always carries a "result" key.
                var result = new JSONArray();

                for (var subscription : subscriptions) {
                    var subscriptionJson = new JSONObject();
                    subscriptionJson.put("app", subscription.app);
                    subscriptionJson.put("product", subscription.product);
                    subscriptionJson.put("expiresAt", subscription.expiresAt);
                    subscriptionJson.put("updatedAt", subscription.updatedAt);
                    result.put(subscriptionJson);
                }

                UnitySendMessage(BuildAsyncTaskResult("FindSubscriptionsAsync", taskId, result, e));
            } catch (Exception ex) {
                Log.e("SubscriptionSharing", String.format("Failed to build async operation result: %s", ex));
            }
        });

        return taskId;
    }


    /**
     * Writes go only to this app's own provider; other apps see the value when this package is
     * among the names their finders query.
     */
    public void SetSharingId(String id, long updatedAt) {
        var valuesObj = new ContentValues();
        valuesObj.put("id", id);
        valuesObj.put("updatedAt", updatedAt);
        String authority = context.getPackageName() + ".scp";
        context.getContentResolver().insert(Uri.parse("content://" + authority + "/sharingId"), valuesObj);
    }

    public void SetClientId(String id, long updatedAt) {
        var valuesObj = new ContentValues();
        valuesObj.put("id", id);
        valuesObj.put("updatedAt", updatedAt);
        String authority = context.getPackageName() + ".scp";
        context.getContentResolver().insert(Uri.parse("content://" + authority + "/clientId"), valuesObj);
    }

    /**
     * The finders compare expiresAt with the current time in seconds, so a value in another unit
     * is judged wrongly as active or expired.
     */
    public void AddSubscription(String app, String product, long expiresAt, long updatedAt) {
        var valuesObj = new ContentValues();
        valuesObj.put("app", app);
        valuesObj.put("product", product);
        valuesObj.put("expiresAt", expiresAt);
        valuesObj.put("updatedAt", updatedAt);
        String authority = context.getPackageName() + ".scp";
        context.getContentResolver().insert(Uri.parse("content://" + authority + "/subscription"), valuesObj);
    }

    /**
     * Both overloads build the same envelope: "name", the task id, the result when present, and
     * the throwable's message under "error" when the task failed.
     */
    private static String BuildAsyncTaskResult(String name, long id, JSONObject result, Throwable error) throws Exception {
        var obj = new JSONObject();
        obj.put("name", name);
        obj.put("id", id);

        if (result != null) {
            obj.put("result", result);
        }

        if (error != null) {
            // A null message removes the key in org.json's put, so an error without a message
            // leaves no "error" field.
            obj.put("error", error.getMessage());
        }

        return obj.toString();
    }

    private static String BuildAsyncTaskResult(String name, long id, JSONArray result, Throwable error) throws Exception {
        var obj = new JSONObject();
        obj.put("name", name);
        obj.put("id", id);

        if (result != null) {
            obj.put("result", result);
        }

        if (error != null) {
            obj.put("error", error.getMessage());
        }

        return obj.toString();
    }

    /**
     * Every reply goes to the Unity object "SubscriptionSharing" and its "OnAsyncTaskCompletion"
     * method, with the JSON as the argument; when the Unity player class is absent the failure is
     * only logged.
     */
    private static void UnitySendMessage(String message) {
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, "SubscriptionSharing", "OnAsyncTaskCompletion", message);
        } catch (Exception e) {
            Log.e("SubscriptionSharing", String.format("Failed to call UnitySendMessage(%s): %s", message, e));
        }
    }

    /**
     * An id with the updatedAt used to pick the newest one across providers.
     */
    public static class Identifier {
        public String id;
        public long updatedAt;
    }

    /**
     * One merged subscription; expiresAt is the value the finders compare with the current time in
     * seconds.
     */
    public static class Subscription {
        public String app;
        public String product;
        public long expiresAt;
        public long updatedAt;
    }
}
