/*
 * Maps each server request type to the URL path it is sent to; only Google Pay verification is
 * defined.
 */
package request;

/**
 * 请求类型及其在服务端的路径
 */
public enum HttpRequestType {
    GOOGLE_PAY_VERIFY("/pay/google/verify");

    private final String path;

    HttpRequestType(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
