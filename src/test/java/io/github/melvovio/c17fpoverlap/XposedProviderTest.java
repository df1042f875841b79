package io.github.melvovio.c17fpoverlap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedProvider;
import stub.framework.XposedFramework;
import stub.framework.XposedService;

/** Settings on their way from the app, through the provider and the framework's service, to the module. */
@RunWith(RobolectricTestRunner.class)
public class XposedProviderTest {
    /**
     * Content resolver calls reach the provider by this authority, the app's package name plus
     * ".XposedService".
     */
    private static final Uri PROVIDER = Uri.parse("content://" + ConfigStore.PKG_NAME + ".XposedService");
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void disconnected() throws Exception {
        // A fresh app process: the framework has not sent its binder yet.
        Field binder = XposedProvider.class.getDeclaredField("sBinder");
        binder.setAccessible(true);
        // The field is static, so the receiver is null; clearing it lets each test start with the
        // inactive status that the first assertion expects.
        binder.set(null, null);
        XposedFramework.reset();
    }

    @After
    public void callerBack() {
        // Undoes the calling uid set in anUnknownCallerIsRefused, so later tests call as the app
        // itself.
        ShadowBinder.reset();
    }

    private String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatusTitle)).getText().toString();
    }

    @Test
    public void aSettingChangedInTheAppReachesHookConfigOnceConnected() {
        // An empty anonymous module is all that HookConfig is built with here.
        ConfigStore.HookConfig config = new ConfigStore.HookConfig(new XposedModule() {
        });
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.status_title_inactive), status(activity));
        // Before the service connects there is nowhere to push to, so pushRemote returns false.
        assertFalse(ConfigStore.pushRemote(ConfigStore.createDefaults()));

        XposedService.connect(app);
        // Lets the connection's queued work reach the activity, so the status title turns active.
        HookTestSupport.idle(0);
        assertEquals(activity.getString(R.string.status_title_active), status(activity));
        activity.findViewById(R.id.swAlign).performClick();
        // Straight after the click the change has not reached HookConfig yet; it only does once
        // the queued work runs, and the remote prefs then hold the new value too.
        assertFalse(config.isAlignEnabled());
        HookTestSupport.idle(20);
        assertTrue(config.isAlignEnabled());
        assertEquals(true, XposedProvider.fetchRemotePrefs(ConfigStore.PREFS_NAME).get(ConfigStore.KEY_ALIGN));
    }

    @Test
    public void localPrefsRoundTripThroughExportAndImportInBothForms() {
        SharedPreferences prefs = app.getSharedPreferences(ConfigStore.PREFS_NAME, Context.MODE_PRIVATE);
        // Three entries of three types; commit writes them synchronously, so getAll sees them at
        // once.
        prefs.edit().putBoolean(ConfigStore.KEY_ALIGN, true).putInt(ConfigStore.KEY_OFFSET, -35)
                .putString(ConfigStore.KEY_APP_LANG, "en").commit();
        // A separate copy to compare against after the prefs are cleared.
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        // The export result carries both forms used below: a "b64" string and a serializable
        // "map".
        Bundle exported = app.getContentResolver().call(PROVIDER, XposedProvider.METHOD_EXPORT_PREFS, null, null);

        prefs.edit().clear().commit();
        // The base64 form goes in as the call's arg, with no extras; importedCount is 3 for the
        // three keys written above.
        Bundle imported = app.getContentResolver().call(PROVIDER, XposedProvider.METHOD_IMPORT_PREFS,
                exported.getString("b64"), null);
        assertEquals(3, imported.getInt("importedCount"));
        assertEquals(before, prefs.getAll());

        prefs.edit().clear().commit();
        Bundle extras = new Bundle();
        // The map form goes in through extras under "map", with a null arg.
        extras.putSerializable("map", exported.getSerializable("map"));
        app.getContentResolver().call(PROVIDER, XposedProvider.METHOD_IMPORT_PREFS, null, extras);
        assertEquals(before, prefs.getAll());
    }

    /** Robolectric's uid check always matches; this one compares the uids' packages, as Android does. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SignaturesByUid extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkSignatures(int uid1, int uid2) {
            // An unknown uid gives no packages and so SIGNATURE_UNKNOWN_PACKAGE; otherwise the
            // first package of each uid is compared by signature, so uid 10123 (com.example.other)
            // against the app's uid compares the two packages' keys.
            String[] first = getPackagesForUid(uid1);
            String[] second = getPackagesForUid(uid2);
            if (first == null || second == null) return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
            return checkSignatures(first[0], second[0]);
        }
    }

    @Test
    @Config(shadows = SignaturesByUid.class)
    public void anUnknownCallerIsRefused() {
        // Another app, signed with another key.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // A signature other than the app's, so the comparison fails.
        other.signatures = new Signature[]{new Signature("0badc0de")};
        shadowOf(app.getPackageManager()).installPackage(other);
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, other.packageName);
        // Both uids need packages; without the app's own uid the check would return
        // SIGNATURE_UNKNOWN_PACKAGE rather than comparing keys.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // Calls made to the provider from here on appear to come from uid 10123.
        ShadowBinder.setCallingUid(10123);
        // Export and import both answer null for the refused caller.
        assertNull(app.getContentResolver().call(PROVIDER, XposedProvider.METHOD_EXPORT_PREFS, null, null));
        Bundle extras = new Bundle();
        extras.putSerializable("map", (Serializable) Map.of(ConfigStore.KEY_ALIGN, true));
        assertNull(app.getContentResolver().call(PROVIDER, XposedProvider.METHOD_IMPORT_PREFS, null, extras));
        // Nor can it pass its own binder off as the framework's service.
        extras.putBinder("binder", new XposedService());
        // Sending a binder from this caller must not connect the provider, so isConnected stays
        // false.
        app.getContentResolver().call(PROVIDER, "SendBinder", null, extras);
        assertFalse(XposedProvider.isConnected());
    }
}
