/*
 * Stand-in for the outside apk-auth service (a remote server that vouches for a peer app's
 * signature, a licence-like check used by SharedDataManager.checkPeerValidation). There is no
 * such server here, so this stand-in vouches for no one: every query is refused through the
 * error callback, and a peer's shared data is dropped as the caller drops it.
 */
package valledor.framework;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import valledor.framework.data.PluginInfo;

public class UpdateManager {

    private static final String TAG = "UpdateManager";

    public static String TYPE_AUTH_APK = "auth_apk";

    public interface OnGotUpdateListListener {
        public void onGotUpdateList(String type, ArrayList<PluginInfo> list);
        public void onGotUpdateListError(String type);
    }

    public UpdateManager(Context context) {
    }

    public void startQueryApkAuthTask(String pkgName, OnGotUpdateListListener listener) {
        Log.w(TAG, "no apk-auth server, refused: " + pkgName);
        listener.onGotUpdateListError(TYPE_AUTH_APK);
    }
}
