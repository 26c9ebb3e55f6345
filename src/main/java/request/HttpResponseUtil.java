package request;

import com.yr.gamesdk.utils.Utility;

public class HttpResponseUtil {

    /**
     * 没有异常、HTTP 200 且有响应内容
     */
    public static boolean isSuccess(String result, int statusCode, String exceptionInfo) {
        return Utility.isNullOrEmpty(exceptionInfo) && statusCode == 200 && !Utility.isNullOrEmpty(result);
    }
}
