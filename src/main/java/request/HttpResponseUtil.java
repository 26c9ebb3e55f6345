/*
 * Decides whether a server reply counts as success: no exception text, HTTP 200, a non-empty body,
 * and JSON whose status field reads as "0".
 */
package request;

import com.yr.gamesdk.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseUtil {

    /**
     * 没有异常、HTTP 200，且响应是 status 为 "0" 的 json
     */
    public static boolean isSuccess(String result, int statusCode, String exceptionInfo) {
        if (!Utility.isNullOrEmpty(exceptionInfo) || statusCode != 200 || Utility.isNullOrEmpty(result)) {
            return false;
        }
        try {
            return "0".equals(new JSONObject(result).optString("status"));
        } catch (JSONException e) {
            return false;
        }
    }
}
