/*
 * Defines the preference keys and lazily builds three ShareStorage stores: login data, global
 * data, and a per-user store whose name follows the saved account. getUserSP rereads the account
 * on every call and replaces its cached store when the account changes. clearAllUserInfo blanks
 * the login keys and the cached user info.
 */
package com.fenvirio.user.sp;

import android.content.Context;

import com.drarerex.xylibrary.Xy;
import com.drarerex.xylibrary.utils.ShareStorage;

/**
 * sp key定义
 */

public class SP {

    public static final String tokens = "token";
    public static final String userId = "userId";
    public static final String account = "account";
    public static final String password = "password";
    public static final String userType = "userType";
    /**JPush注册后获取的RegId*/
    public static final String jpushRegId = "jpushRegId";

    public static final String photos = "photos";
    public static final String name = "name";
    public static final String phone = "phone";

    /** 要忽略此次版本更新的版本号*/
    public static final String ignoreVersion = "ignoreVersion";


    public static final String url = "url";

    /** 账号登录信息存储 */
    private static final String accounts = "accounts";
    private static ShareStorage accountStorage;
    public static ShareStorage getAccountSP() {
        if (accountStorage == null) {
            accountStorage = new ShareStorage(accounts);
        }
        return accountStorage;
    }

    /** 非用户信息 全局信息（非用户信息）存放 */
    private static final String publicSP = "publicSP";
    private static ShareStorage publicStorage;
    public static ShareStorage getPublicSP() {
        if (publicStorage == null) {
            publicStorage = new ShareStorage(publicSP);
        }
        return publicStorage;
    }
    /**
     * The first getPublicSP call of either overload builds the store, and later calls ignore the
     * context.
     */
    public static ShareStorage getPublicSP(Context context) {
        if (publicStorage == null) {
            publicStorage = new ShareStorage(context, publicSP);
        }
        return publicStorage;
    }

    /** 和当前账号绑定的用户信息存储 */
    private static final String user = "user";
    private static String currentUserIdForSP = "";
    private static ShareStorage userStorage;
    public static ShareStorage getUserSP() {
        String userId = getAccountSP().getString(account);
        // A changed account drops the cached store, so the next block opens the new user's store.
        if (!currentUserIdForSP.equals(userId)) {
            userStorage = null;
            currentUserIdForSP = userId;
        }
        if (userStorage == null) {
            // The store name is user plus the account, so account "abc" opens "userabc"; with no
            // account it is plain "user" and is wiped each time it is recreated.
            userStorage = new ShareStorage(user + currentUserIdForSP);
            if (currentUserIdForSP.isEmpty()) userStorage.clear();
        }
        return userStorage;
    }

    //用户信息
    public static String userInfo = "userInfo";

    //第一次登录
    public static String isFirstLogin = "isFirstLogin";

    public static String getPhone(){
        return getAccountSP().getString("account");
    }

    /** 清除用户的登录信息 */
    public static void clearAllUserInfo() {
        SP.getAccountSP().put(tokens, "");
        SP.getAccountSP().put(userId, "");
        SP.getAccountSP().put(account, "");
        SP.getAccountSP().put(photos, "");
        SP.getAccountSP().put(userType, 0);

        // The saved password is wiped only in release builds.
        if(Xy.isRelease()) {
            SP.getAccountSP().put(password, "");
        }
        // Cached user info lives in the public store, so it is cleared there and not in the
        // account store.
        getPublicSP().put(userInfo, "");
    }

    public static void setJpushRegId(String regId) {
        getAccountSP().put(jpushRegId, regId);
    }

    public static String getJpushRegId() {
        return getAccountSP().getString(jpushRegId, null);
    }
}
