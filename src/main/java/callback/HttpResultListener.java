package callback;

/**
 * 网络请求结果回调，在主线程执行
 */
public interface HttpResultListener {

    /**
     * @param result        响应内容
     * @param statusCode    HTTP 状态码，请求未完成时为 0
     * @param tags          发起请求时设置的标识
     * @param exceptionInfo 异常信息，没有异常时为 null
     */
    void onHttpResult(String result, int statusCode, String[] tags, String exceptionInfo);
}
