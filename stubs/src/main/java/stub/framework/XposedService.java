/*
 * Stand-in for the framework's service binder (io.github.libxposed.service.IXposedService) as the
 * module's app sees it: transaction 21 returns a group's remote preferences, transaction 22 applies
 * an update to them. Both work on the same per-group store that XposedModule.getRemotePreferences
 * hands the module, so an update calls the module's change listeners. connect() hands the binder
 * to the app the way the framework does, through its provider's call("SendBinder").
 */
package stub.framework;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class XposedService extends Binder {
    public static final String DESCRIPTOR = "io.github.libxposed.service.IXposedService";
    static final int TX_REQUEST_REMOTE_PREFS = 21;
    static final int TX_UPDATE_REMOTE_PREFS = 22;

    /** Sends a new service binder to the app's provider (authority: package name + ".XposedService"). */
    public static XposedService connect(Context context) {
        XposedService service = new XposedService();
        Bundle extras = new Bundle();
        extras.putBinder("binder", service);
        context.getContentResolver().call(
                Uri.parse("content://" + context.getPackageName() + ".XposedService"),
                "SendBinder", null, extras);
        return service;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != TX_REQUEST_REMOTE_PREFS && code != TX_UPDATE_REMOTE_PREFS) return false;
        data.enforceInterface(DESCRIPTOR);
        RemotePreferences prefs = XposedFramework.remotePreferences(data.readString());
        if (code == TX_REQUEST_REMOTE_PREFS) {
            Bundle out = new Bundle();
            out.putSerializable("map", new HashMap<>(prefs.getAll()));
            reply.writeNoException();
            reply.writeInt(1);
            out.writeToParcel(reply, 0);
            return true;
        }
        if (data.readInt() != 0) {
            Bundle args = Bundle.CREATOR.createFromParcel(data);
            args.setClassLoader(XposedService.class.getClassLoader());
            Collection<String> delete = (Collection<String>) args.getSerializable("delete");
            Map<String, ?> put = (Map<String, ?>) args.getSerializable("put");
            prefs.update(args.getBoolean("clear"), delete, put);
        }
        reply.writeNoException();
        return true;
    }
}
