/*
 * Singleton that POSTs a JSON body to the configured server URL plus a request path, one new
 * thread per call, and then hands the response text, status code, tags and exception text to the
 * listener on the main thread. The tags are state shared across calls: setTag stores them, and
 * post takes a copy and resets them. setTag must therefore be called right before the post it
 * labels.
 */
package request;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import callback.HttpResultListener;

import params.HttpParams;

import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 向游戏服务端发送 POST 请求：子线程请求，主线程回调
 */
public class HttpRequestBuilder {
    private static final String TAG = HttpRequestBuilder.class.getSimpleName();
    /**
     * Applied separately to connecting and to reading, so a stalled request can take about 30
     * seconds before it fails.
     */
    private static final int TIMEOUT = 15000;
    private static HttpRequestBuilder instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Defaults to an empty array and post resets to one, so an untagged request passes an empty
     * array to its listener.
     */
    private String[] tags = new String[0];

    public static HttpRequestBuilder getInstance() {
        if (instance == null) {
            synchronized (HttpRequestBuilder.class) {
                if (instance == null) {
                    instance = new HttpRequestBuilder();
                }
            }
        }
        return instance;
    }

    private HttpRequestBuilder() {
    }

    /**
     * 请求标识，原样交给回调；只对下一次 post 有效
     */
    public HttpRequestBuilder setTag(String... tags) {
        // Calling setTag() with no arguments also gives an empty array.
        this.tags = tags;
        return this;
    }

    /**
     * 支付模块的请求都不显示加载框，结果统一在主线程回调
     */
    public HttpRequestBuilder setActivity(Activity activity, boolean showLoading) {
        // Returns this builder; neither argument is stored, so the request runs the same with or
        // without this call.
        return this;
    }

    public void post(HttpRequestType type, HttpParams params, final HttpResultListener listener) {
        // Copied and reset on the caller's thread before the worker starts, so a setTag for the
        // next request cannot relabel this one.
        final String[] requestTags = tags;
        tags = new String[0];
        // If the server URL was never configured it is "", the path alone is not a valid URL, and
        // the failure reaches the listener as exception text with status 0.
        final String url = GameSDKConfig.getInstance().getServerUrl() + type.getPath();
        // Built on the caller's thread; a json body set on params takes the place of its key-value
        // pairs.
        final String body = params.getJsonBody();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                int statusCode = 0;
                String exceptionInfo = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode completes the request if it has not been sent yet.
                    statusCode = connection.getResponseCode();
                    // HttpURLConnection's getInputStream throws for codes of 400 and above, so the
                    // error stream is read for those; it can be null, which leaves result null.
                    InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                    result = in == null ? null : read(in);
                } catch (Exception e) {
                    // statusCode keeps its last value: 0 if the failure came before a response, or
                    // the real code if only reading the body failed.
                    exceptionInfo = String.valueOf(e);
                } finally {
                    if (connection != null) {
                        // Runs on success and failure alike, releasing the connection before the
                        // callback is posted.
                        connection.disconnect();
                    }
                }
                SDKLoggerUtil.getLogger().i(TAG, "%s -> %s %s %s", url, statusCode, result, exceptionInfo);
                final String finalResult = result;
                final int finalStatusCode = statusCode;
                final String finalExceptionInfo = exceptionInfo;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Always runs, even after an exception, so every post produces exactly one
                        // callback.
                        listener.onHttpResult(finalResult, finalStatusCode, requestTags, finalExceptionInfo);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads to end of stream in 4 KB chunks and decodes the bytes as UTF-8 whatever charset the
     * response declares; try-with-resources closes the stream.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static void printParams(HttpParams params) {
        // Logs the exact text post would send, including a json body set in place of the pairs.
        SDKLoggerUtil.getLogger().i(TAG, "params: %s", params.getJsonBody());
    }
}
