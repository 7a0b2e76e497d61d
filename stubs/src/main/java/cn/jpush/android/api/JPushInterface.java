// Stand-in for the JPush SDK's JPushInterface (not served by any registry): no push service behind it;
// it keeps its settings, answers alias requests, clears the app's notifications and names the receiver's intents.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String TAG = "JPushInterface";
    private static boolean debugMode;
    private static Context appContext;
    private static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * This stub only stores the context. JPush's init also starts its push service.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (debugMode) Log.d(TAG, "init " + appContext.getPackageName());
    }

    /** Answers on the main thread: 6001 for a null alias, 6003 for one that is too long or has invalid characters, else 0. */
    public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
        final int code;
        if (newAlias == null) code = 6001;
        else if (newAlias.length() > 40 || !newAlias.matches("[\\w@!#$&*+=.|\\u4e00-\\u9fa5]*")) code = 6003;
        else {
            code = 0;
            alias = newAlias;
        }
        if (debugMode) Log.d(TAG, "setAlias " + newAlias + " -> " + code);
        if (callback != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                callback.gotResult(code, newAlias, null);
            }
        });
    }

    public static void clearAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancelAll();
    }
}
