/*
 * Keeps a small JSON document in memory and shares it with other apps through ContentProvider
 * query and insert calls; the document holds a sharing id, a client id and a list of
 * subscriptions, one per app and product. onCreate loads the document from the app's files
 * directory and keeps it only if its SHA-256 signature file matches; otherwise it starts from an
 * empty object. Each insert changes the in-memory json field and then calls save, which rewrites
 * both the content file and its signature.
 */
package com.ixrivel.subscriptionsharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedContentProvider extends ContentProvider {
    /**
     * Keys name ContentValues entries, JSON fields and cursor columns alike, so callers and the
     * stored file must agree on them; Paths hold the URI paths that query and insert compare for
     * exact equality.
     */
    public static class Constants {
        public static class Keys {
            public static final String sharingId = "sharingId";
            public static final String clientId = "clientId";

            public static final String subscriptions = "subscriptions";
            public static final String app = "app";
            public static final String product = "product";
            public static final String id = "id";

            public static final String expiresAt = "expiresAt";
            public static final String updatedAt = "updatedAt";
        }

        /**
         * Each path is a key with a leading slash, matched against Uri.getPath(): a URI ending in
         * /sharingId gives "/sharingId" and matches, while a trailing slash or an extra segment
         * does not match and ends in UnsupportedOperationException.
         */
        public static class Paths {
            public static final String sharingId = "/" + Keys.sharingId;
            public static final String clientId = "/" + Keys.clientId;
            public static final String subscription = "/subscription";
        }
    }

    /**
     * Appended to the content before hashing, so a signature written by save only checks out in
     * onCreate while this value stays the same.
     */
    private static final String secret = "REPLACE_WITH_SIGNING_SECRET";
    /**
     * Every query reads this document and every insert changes it before save writes it out; it is
     * non-null once onCreate has run.
     */
    private JSONObject json;

    @Override
    public boolean onCreate() {

        try {
            Context context = getContext();
            File path = context.getFilesDir();
            String appId = context.getPackageName();
            // The same names are built again in save, so both places must derive them the same way
            // or every load fails the signature check.
            String fileName = appId + ".scp";
            String signFileName = fileName + ".sign";

            // Stored content is only trusted when its signature file matches
            var sign = new String(Files.readAllBytes(Paths.get(path.getAbsolutePath(), signFileName)), StandardCharsets.UTF_8);
            var content = new String(Files.readAllBytes(Paths.get(path.getAbsolutePath(), fileName)), StandardCharsets.UTF_8);
            // A missing file, a signature mismatch and invalid JSON all end in the catch below.
            if (!calculateSign(content).equals(sign)) {
                throw new RuntimeException("Invalid sign");
            }

            json = new JSONObject(content);
        } catch (Exception e) {
            Log.e("SubscriptionSharing", String.format("Failed to load content: %s", e));
            // Any load failure drops the stored data, and the next save overwrites both files with
            // whatever has been inserted since.
            json = new JSONObject();
        }

        // Returns true even when loading failed, so the provider still answers queries, just with
        // no rows.
        return true;
    }

    /**
     * Answers from the in-memory json alone and ignores projection, selection, arguments and sort
     * order; because query and insert are both synchronized, a query never sees an insert half
     * done.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String path = uri.getPath();
        if (path != null && path.equals(Constants.Paths.sharingId)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    Constants.Keys.id,
                    Constants.Keys.updatedAt,
            });

            // If the sharingId object or one of its fields is missing or has the wrong type, the
            // cursor keeps its columns and has zero rows, and the query does not fail.
            try {
                JSONObject obj = json.getJSONObject(Constants.Keys.sharingId);
                cursor.addRow(new Object[] {
                        obj.getString(Constants.Keys.id),
                        obj.getLong(Constants.Keys.updatedAt),
                });
            } catch (Exception e) {
                Log.d("SubscriptionSharing", String.format("Failed to get sharingId: %s", e));
            }

            return cursor;
        } else if (path != null && path.equals(Constants.Paths.clientId)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    Constants.Keys.id,
                    Constants.Keys.updatedAt,
            });

            try {
                JSONObject obj = json.getJSONObject(Constants.Keys.clientId);
                cursor.addRow(new Object[] {
                        obj.getString(Constants.Keys.id),
                        obj.getLong(Constants.Keys.updatedAt),
                });
            } catch (Exception e) {
                Log.d("SubscriptionSharing", String.format("Failed to get clientId: %s", e));
            }

            return cursor;
        } else if (path != null && path.equals(Constants.Paths.subscription)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    Constants.Keys.app,
                    Constants.Keys.product,
                    Constants.Keys.expiresAt,
                    Constants.Keys.updatedAt,
            });

            try {
                JSONArray subscriptions = json.getJSONArray(Constants.Keys.subscriptions);
                // Entries are read one at a time, and an entry without app, product or numeric
                // timestamps is logged and skipped; a list of three with one bad entry gives two
                // rows, in stored order.
                for (int i = 0; i < subscriptions.length(); i++) {
                    JSONObject entry = subscriptions.getJSONObject(i);
                    try {
                        String app = entry.getString(Constants.Keys.app);
                        String product = entry.getString(Constants.Keys.product);
                        long expiresAt = entry.getLong(Constants.Keys.expiresAt);
                        long updatedAt = entry.getLong(Constants.Keys.updatedAt);

                        cursor.addRow(new Object[] {
                                app,
                                product,
                                expiresAt,
                                updatedAt,
                        });
                    } catch (Exception e) {
                        Log.d("SubscriptionSharing", String.format("Failed to get subscription at index %d: %s", i, e));
                    }
                }
            } catch (Exception e) {
                Log.d("SubscriptionSharing", String.format("Failed to get subscriptions: %s", e));
            }

            return cursor;
        }

        // Reached for a null path and for any path other than the three above.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * For every handled path it returns the given uri, even when the write failed and only a log
     * line records the failure.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues contentValues) {
        final String path = uri.getPath();
        if (path != null && path.equals(Constants.Paths.sharingId)) {
            String id = contentValues.getAsString(Constants.Keys.id);
            long updatedAt = contentValues.getAsLong(Constants.Keys.updatedAt);

            try {
                JSONObject jsonContent = new JSONObject();
                jsonContent.put(Constants.Keys.id, id);
                jsonContent.put(Constants.Keys.updatedAt, updatedAt);

                // Replaces any earlier sharingId object as a whole; its fields are not merged.
                json.put(Constants.Keys.sharingId, jsonContent);

                save();
            } catch (Exception e) {
                Log.e("SubscriptionSharing", String.format("Failed to set sharingId: %s", e));
            }
        } else if (path != null && path.equals(Constants.Paths.clientId)) {
            try {
                String id = contentValues.getAsString(Constants.Keys.id);
                long updatedAt = contentValues.getAsLong(Constants.Keys.updatedAt);

                JSONObject jsonContent = new JSONObject();
                jsonContent.put(Constants.Keys.id, id);
                jsonContent.put(Constants.Keys.updatedAt, updatedAt);

                json.put(Constants.Keys.clientId, jsonContent);

                save();
            } catch (Exception e) {
                Log.e("SubscriptionSharing", String.format("Failed to set clientId: %s", e));
            }
        } else if (path != null && path.equals(Constants.Paths.subscription)) {
            try {
                String app = contentValues.getAsString(Constants.Keys.app);
                String product = contentValues.getAsString(Constants.Keys.product);
                long expiresAt = contentValues.getAsLong(Constants.Keys.expiresAt);
                long updatedAt = contentValues.getAsLong(Constants.Keys.updatedAt);

                JSONArray subscriptions;
                // A missing or non-array subscriptions value is replaced by a new array, which is
                // attached to json before entries go in so that save writes them.
                try {
                    subscriptions = json.getJSONArray(Constants.Keys.subscriptions);
                } catch (Exception e) {
                    subscriptions = null;
                }

                if (subscriptions == null) {
                    subscriptions = new JSONArray();
                    json.put(Constants.Keys.subscriptions, subscriptions);
                }

                JSONObject existEntry = null;
                // Finds the first entry with the same app and product; entries that cannot be read
                // are logged and passed over.
                for (int i = 0; i < subscriptions.length(); i++) {
                    try {
                        JSONObject entry = subscriptions.getJSONObject(i);

                        String subApp = entry.getString(Constants.Keys.app);
                        String subProduct = entry.getString(Constants.Keys.product);

                        if (subApp.equals(app) && subProduct.equals(product)) {
                            existEntry = entry;
                            break;
                        }
                    } catch (Exception e) {
                        Log.i("SubscriptionSharing", String.format("Failed to get subscription with index %d: %s", i, e));
                    }
                }

                // A new app and product pair is appended, while an existing pair keeps its place
                // and only gets new expiresAt and updatedAt values; inserting app A, product P
                // twice, with expiresAt 100 and then 200, leaves a single entry with expiresAt
                // 200.
                if (existEntry == null) {
                    JSONObject newEntry = new JSONObject();
                    newEntry.put(Constants.Keys.app, app);
                    newEntry.put(Constants.Keys.product, product);
                    newEntry.put(Constants.Keys.expiresAt, expiresAt);
                    newEntry.put(Constants.Keys.updatedAt, updatedAt);

                    subscriptions.put(newEntry);
                } else {
                    existEntry.put(Constants.Keys.expiresAt, expiresAt);
                    existEntry.put(Constants.Keys.updatedAt, updatedAt);
                }

                save();

                return uri;
            } catch (Exception e) {
                Log.e("SubscriptionSharing", String.format("Failed to add subscription: %s", e));
            }
        } else {
            // Unknown and null paths throw here and do not return the uri.
            throw new UnsupportedOperationException("Not supported");
        }

        return uri;
    }

    /**
     * Deleting, updating and MIME type lookup are not offered; each of these calls throws
     * UnsupportedOperationException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Called only from insert while its lock is held, so the json turned into text here cannot
     * change meanwhile; errors are logged and not passed back to the caller.
     */
    private void save() {
        try {
            Context context = getContext();
            File path = context.getFilesDir();
            String appId = context.getPackageName();
            String fileName = appId + ".scp";
            String signFileName = fileName + ".sign";

            String content = json.toString();
            // The signature covers the exact string written, so onCreate can check it after
            // reading the same UTF-8 bytes back.
            String sign = calculateSign(content);

            Files.write(Paths.get(path.getAbsolutePath(), fileName), content.getBytes(StandardCharsets.UTF_8));
            // The content file is written first; if this second write fails, the two files no
            // longer match and the next onCreate starts empty.
            Files.write(Paths.get(path.getAbsolutePath(), signFileName), sign.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("SubscriptionSharing", String.format("Failed to save content: %s", e));
        }
    }

    // Hex-encoded SHA-256 of the content followed by the secret
    private String calculateSign(String content) throws NoSuchAlgorithmException {
        content += secret;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // %02x prints a byte's unsigned value as two hex digits, so -1 becomes "ff" and 10
            // becomes "0a", and the 32-byte digest always gives 64 characters.
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }
}
