/*
 * Stores the logged-in player's id in its own private preferences file; getUserId returns an empty
 * string until setUserId has run.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import com.yr.gamesdk.utils.ContextUtil;

/**
 * 当前登录玩家的信息；登录本身不在支付模块里，登录后由 setUserId 保存
 */
public class UserInfoUtil {
    private static final String SP_NAME = "YRUserInfo";
    private static final String KEY_USER_ID = "userId";

    private static SharedPreferences getPreferences() {
        return ContextUtil.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getUserId() {
        return getPreferences().getString(KEY_USER_ID, "");
    }

    public static void setUserId(String userId) {
        // apply makes the new id visible to getUserId at once while the disk write finishes in the
        // background.
        getPreferences().edit().putString(KEY_USER_ID, userId).apply();
    }
}
