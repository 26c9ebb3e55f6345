/*
 * Ordered key-value parameters that serialize to a fastjson object, plus an optional raw JSON body
 * that replaces them as the text to send.
 */
package params;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数；设置了 json 请求体时直接发送请求体
 */
public class HttpParams {
    private final Map<String, Object> params = new LinkedHashMap<>();
    private String jsonBody;

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    public String getJsonBody() {
        // Once a body is set, getJsonBody ignores values added with put; they still appear in
        // toJsonObject, which is what HttpParamsUtil reads.
        return jsonBody != null ? jsonBody : toJsonObject().toJSONString();
    }

    public JSONObject toJsonObject() {
        return new JSONObject(params);
    }
}
