/*
 * Keeps a service binder that an authorized caller hands over through call(), and uses it in
 * static helpers that fetch and push one group's preferences with raw Binder transactions. The
 * same call() entry point exports and imports the local "config" SharedPreferences, either as a
 * tagged binary record in Base64 or as a serializable map. The static sBinder and
 * sConnectionListener are shared by the provider instance and the static helpers. fetchRemotePrefs
 * and pushRemotePrefs return nothing useful until a live binder has been sent. A listener posted
 * on the main thread reports each connect and each binder death.
 */
package io.github.libxposed.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A content provider that receives the service binder and exports/imports the local preferences.
 */
public final class XposedProvider extends ContentProvider {

    public static final String METHOD_IMPORT_PREFS = "ImportLocalPrefs";
    private static final String METHOD_SEND_BINDER = "SendBinder";
    private static final String PREFS_NAME = "config";

    /**
     * Transaction codes sent after the interface token below; fetchRemotePrefs uses the first and
     * pushRemotePrefs the second.
     */
    private static final int TX_REQUEST_REMOTE_PREFS = 21;
    private static final int TX_UPDATE_REMOTE_PREFS  = 22;
    private static final String INTERFACE_TOKEN = "io.github.libxposed.service.IXposedService";

    private static final String KEY_BINDER = "binder";
    /**
     * Listener callbacks are posted here, so they run on the main thread even though call() and
     * binder death arrive on binder threads.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Guards sBinder writes so that a death notice for an old binder cannot clear a newer one
     * stored meanwhile.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile so that isConnected and the transaction helpers can read the latest binder without
     * taking LOCK.
     */
    private static volatile IBinder sBinder;
    private static volatile Runnable sConnectionListener;

    /**
     * The table operations are inert stubs; all traffic goes through call().
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // No setup is needed here because all connection state is static.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    public static final String METHOD_EXPORT_PREFS = "ExportLocalPrefs";

    private boolean isCallerAuthorized() {
        // Within call() this is the uid of the remote process making the request.
        int caller = android.os.Binder.getCallingUid();
        if (caller == android.os.Process.myUid() || caller == 2000 || caller == 0) return true; // allow self/shell/system

        Context ctx = getContext();
        if (ctx == null) return false;
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) return false;

        // Allow same-signature apps
        if (pm.checkSignatures(android.os.Process.myUid(), caller) == PackageManager.SIGNATURE_MATCH) {
            return true;
        }

        // Fallback: compare signatures of this package and the calling package
        String callerPkg = getCallingPackage();
        // The package-name comparison runs only when the uid comparison did not match; a caller
        // whose package is unknown is rejected.
        if (callerPkg != null) {
            return pm.checkSignatures(ctx.getPackageName(), callerPkg) == PackageManager.SIGNATURE_MATCH;
        }
        return false;
    }

    // --- Base64 + typed map helpers ---
    public static int writePrefsFromMap(SharedPreferences prefs, Map<?, ?> map) {
        // Returns 0 without opening an editor for a null or empty map.
        if (prefs == null || map == null || map.isEmpty()) return 0;
        SharedPreferences.Editor editor = prefs.edit();
        int written = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Entries with non-String keys are skipped and not counted.
            if (!(entry.getKey() instanceof String)) continue;
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean) { editor.putBoolean(key, (Boolean) value); written++; }
            else if (value instanceof Integer) { editor.putInt(key, (Integer) value); written++; }
            else if (value instanceof Long) { editor.putLong(key, (Long) value); written++; }
            else if (value instanceof Float) { editor.putFloat(key, (Float) value); written++; }
            else if (value instanceof String) { editor.putString(key, (String) value); written++; }
            // Other value types (e.g. string sets) are skipped
        }
        // Commits synchronously and only when something was written; for {"a": true, "b": a set}
        // the result is 1.
        if (written > 0) editor.commit();
        return written;
    }

    /**
     * Output is an int count followed by, per entry, a tag byte, the key via writeUTF, then the
     * value; {"x": 5} becomes count 1, 'I', "x", int 5. Any exception yields "", the same result
     * as an empty map.
     */
    private static String encodePrefsToBase64(Map<String, ?> all) {
        if (all == null || all.isEmpty()) return "";
        try {
            // First pass: count encodable entries
            int count = 0;
            // The count header is written before the entries, so a first pass with the same filter
            // as the second must count them.
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                Object k = e.getKey();
                if (k == null) continue;
                if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Float || v instanceof String) {
                    count++;
                }
            }
            // Second pass: write
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
            dos.writeInt(count);
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                if (k == null) continue;
                if (v instanceof Boolean) { dos.writeByte('Z'); dos.writeUTF(k); dos.writeBoolean((Boolean) v); }
                else if (v instanceof Integer) { dos.writeByte('I'); dos.writeUTF(k); dos.writeInt((Integer) v); }
                else if (v instanceof Long) { dos.writeByte('J'); dos.writeUTF(k); dos.writeLong((Long) v); }
                else if (v instanceof Float) { dos.writeByte('F'); dos.writeUTF(k); dos.writeFloat((Float) v); }
                else if (v instanceof String) { dos.writeByte('S'); dos.writeUTF(k); dos.writeUTF((String) v); }
            }
            dos.flush();
            // URL-safe, unpadded and unwrapped so the text can travel as the call() arg;
            // decodeBase64ToPrefs pads it back.
            return android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        } catch (Throwable ignored) { return ""; }
    }

    private static int decodeBase64ToPrefs(SharedPreferences prefs, String b64) {
        if (prefs == null || b64 == null || b64.isEmpty()) return 0;
        // The input is trimmed and padded with '=' to a multiple of 4 before decoding; 10
        // characters become 12.
        try {
            // Normalize to padded Base64
            StringBuilder sb = new StringBuilder(b64.trim());
            while (sb.length() % 4 != 0) sb.append('=');
            byte[] data = android.util.Base64.decode(sb.toString(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            // The header count drives the loop; truncated data throws, and the exception returns 0
            // before commit, so nothing is stored.
            int n = dis.readInt();
            SharedPreferences.Editor editor = prefs.edit();
            int made = 0;
            for (int i = 0; i < n; i++) {
                // An unknown tag ends the loop, but entries read before it are still committed.
                byte tag = dis.readByte();
                String k = dis.readUTF();
                if (tag == 'Z') { boolean v = dis.readBoolean(); editor.putBoolean(k, v); made++; }
                else if (tag == 'I') { int v = dis.readInt(); editor.putInt(k, v); made++; }
                else if (tag == 'J') { long v = dis.readLong(); editor.putLong(k, v); made++; }
                else if (tag == 'F') { float v = dis.readFloat(); editor.putFloat(k, v); made++; }
                else if (tag == 'S') { String v = dis.readUTF(); editor.putString(k, v); made++; }
                else { break; }
            }
            // Commits even when no entry was read.
            editor.commit();
            return made;
        } catch (Throwable ignored) { return 0; }
    }

    @SuppressWarnings("unchecked")
    @Override
    public android.os.Bundle call(String method, String arg,
                                  android.os.Bundle extras) {
        if (METHOD_EXPORT_PREFS.equals(method)) {
            // An unauthorized caller gets null, the same reply as an unknown method.
            if (!isCallerAuthorized()) return null;
            Context ctx = getContext();
            if (ctx == null) return null;
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Copies the store so that the encoding, summary and map all describe one snapshot.
            Map<String, Object> snapshot = new HashMap<>(prefs.getAll());
            android.os.Bundle out = new android.os.Bundle();
            String b64 = encodePrefsToBase64(snapshot);
            out.putString("b64", b64);
            out.putString("summary", String.valueOf(snapshot));
            out.putSerializable("map", new HashMap<>(snapshot));
            return out;
        }
        if (METHOD_IMPORT_PREFS.equals(method)) {
            if (!isCallerAuthorized()) return null;
            Context ctx = getContext();
            if (ctx == null) return null;
            SharedPreferences target = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int importedCount = 0;
            // Prefer Base64
            if (arg != null && !arg.isEmpty()) {
                // A non-empty arg is treated as Base64, and extras are then ignored.
                importedCount = decodeBase64ToPrefs(target, arg);
            } else if (extras != null) {
                // Sets the class loader before deserializing the map so its classes resolve with
                // this class's loader.
                extras.setClassLoader(XposedProvider.class.getClassLoader());
                Serializable s = extras.getSerializable("map");
                // Any non-Map value becomes null, and writePrefsFromMap then returns 0.
                Map<String, Object> raw = (s instanceof Map) ? (Map<String, Object>) s : null;
                importedCount = writePrefsFromMap(target, raw);
            }
            // The summary lists the whole store after the import, not only the imported keys.
            Map<String, Object> after = new HashMap<>(target.getAll());
            android.os.Bundle out = new android.os.Bundle();
            out.putInt("importedCount", importedCount);
            out.putString("summary", String.valueOf(after));
            return out;
        }
        // Authorization is checked only after the method name and extras match; a rejected caller
        // falls through to the final null.
        if (METHOD_SEND_BINDER.equals(method) && extras != null && isCallerAuthorized()) {
            final IBinder binder = extras.getBinder(KEY_BINDER);
            // A missing binder leaves any stored binder in place and still replies with an empty
            // bundle.
            if (binder == null) return new android.os.Bundle();

            synchronized (LOCK) {
                // A new binder replaces the previous one; the old death recipient stays linked,
                // but its identity check keeps it from clearing this one.
                sBinder = binder;
                try {
                    // If linking fails, for example because the binder is already dead, the binder
                    // stays stored; isConnected still reports false through isBinderAlive.
                    binder.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            synchronized (LOCK) {
                                if (sBinder == binder) sBinder = null;
                            }
                            // The listener also fires on death, so it must call isConnected to
                            // tell connect from disconnect.
                            notifyListener();
                        }
                    }, 0);
                } catch (Throwable ignored) {
                    // Ignore and proceed as best-effort
                }
            }
            // Notified outside LOCK; the post only queues the listener on the main thread.
            notifyListener();
            return new android.os.Bundle();
        }
        return null;
    }

    public static boolean isConnected() {
        IBinder b = sBinder;
        return b != null && b.isBinderAlive();
    }

    /**
     * A single listener is kept and a new one replaces it; a listener set after connecting is
     * posted at once, so it still sees the current state.
     */
    public static void setConnectionListener(Runnable listener) {
        sConnectionListener = listener;
        if (listener != null && isConnected()) {
            MAIN_HANDLER.post(listener);
        }
    }

    private static void notifyListener() {
        Runnable l = sConnectionListener;
        if (l != null) MAIN_HANDLER.post(l);
    }

    // Requests the remote preferences of a group through the service binder
    public static java.util.Map<String, Object> fetchRemotePrefs(String group) {
        // Reads the volatile field once so the null check and the transaction use the same binder.
        IBinder b = sBinder;
        if (b == null || !b.isBinderAlive() || group == null) return null;
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            // Request is token then group; the reply holds exception status, an int flag, and a
            // Bundle when the flag is non-zero.
            data.writeInterfaceToken(INTERFACE_TOKEN);
            data.writeString(group);
            b.transact(TX_REQUEST_REMOTE_PREFS, data, reply, 0);
            // Rethrows an exception sent by the remote side; the catch below turns it into null.
            reply.readException();
            if (reply.readInt() != 0) {
                android.os.Bundle bundle = android.os.Bundle.CREATOR.createFromParcel(reply);
                if (bundle != null) {
                    bundle.setClassLoader(XposedProvider.class.getClassLoader());
                    Object m = bundle.getSerializable("map");
                    if (m instanceof java.util.Map) {
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> result = new java.util.HashMap<>((java.util.Map<String, Object>) m);
                        return result;
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            reply.recycle();
            data.recycle();
        }
        // Null covers every failure: no binder, remote exception, zero flag, missing bundle or a
        // non-map value.
        return null;
    }

    // Sends updated preferences of a group through the service binder
    public static boolean pushRemotePrefs(String group, java.util.Map<String, Object> prefs) {
        IBinder b = sBinder;
        if (b == null || !b.isBinderAlive() || group == null || prefs == null) return false;
        // Update bundle: { delete: empty set, put: prefs, clear: false }
        android.os.Bundle args = new android.os.Bundle();
        // The update bundle asks for no clear, no deletions, and a copy of prefs as puts.
        args.putBoolean("clear", false);
        args.putSerializable("delete", new java.util.HashSet<String>());
        args.putSerializable("put", new java.util.HashMap<>(prefs));

        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE_TOKEN);
            data.writeString(group);
            // The non-zero int marks that a Bundle follows, the same layout the fetch reply uses.
            data.writeInt(1);
            args.writeToParcel(data, 0);
            b.transact(TX_UPDATE_REMOTE_PREFS, data, reply, 0);
            reply.readException();
            // True only means the transaction and exception check succeeded; no reply data is
            // read.
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
