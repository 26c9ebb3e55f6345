/*
 * Keeps pending Google purchase orders in a private SharedPreferences file, one JSON string per
 * order keyed by its onlyCpOrderID, so they survive restarts and can be sent again later.
 * saveOrder turns an OrderJson into JSON field by field, getOrder and getOrders parse entries back
 * through fromJson, and removeOrder deletes one key. Every call reopens the preferences through
 * the application context from ContextUtil, so that context must be set before any method here is
 * used.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地保存的 Google 订单，以 onlyCpOrderID 为键，重启后仍在，用于补单
 */
public class OrderJsonCache {
    /**
     * getOrders parses every value in this file as an order, so the file must hold nothing but
     * order entries.
     */
    private static final String SP_NAME = "YRGooglePayData";
    private static OrderJsonCache instance;

    /**
     * Lazily creates the single instance, checking for null again under the class lock so two
     * threads racing here build only one.
     */
    public static OrderJsonCache getInstance() {
        if (instance == null) {
            synchronized (OrderJsonCache.class) {
                if (instance == null) {
                    instance = new OrderJsonCache();
                }
            }
        }
        return instance;
    }

    private OrderJsonCache() {
    }

    private SharedPreferences getPreferences() {
        return ContextUtil.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when no entry exists under the key and when the stored text is not valid
     * JSON.
     */
    public OrderJson getOrder(String onlyCpOrderID) {
        return fromJson(getPreferences().getString(onlyCpOrderID, null));
    }

    /**
     * Saving under an onlyCpOrderID that already exists replaces the earlier entry. A null field
     * is left out of the JSON by put and comes back as null through fromJson's defaults.
     */
    public void saveOrder(OrderJson order) {
        try {
            JSONObject json = new JSONObject();
            json.put("onlyCpOrderID", order.getOnlyCpOrderID());
            json.put("cpOrderID", order.getCpOrderID());
            json.put("userID", order.getUserID());
            json.put("ext", order.getExt());
            json.put("createTime", order.getCreateTime());
            json.put("price", order.getPrice());
            json.put("currency", order.getCurrency());
            json.put("googlePayOrderID", order.getGooglePayOrderID());
            json.put("orderDataJson", order.getOrderDataJson());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getOrder right after this sees the order.
            getPreferences().edit().putString(order.getOnlyCpOrderID(), json.toString()).apply();
        } catch (JSONException e) {
            // Nothing is written on failure; put throws, for example, for a NaN or infinite price,
            // and the error is only logged.
            SDKLoggerUtil.getLogger().e("save order failed: " + e.getMessage());
        }
    }

    public void removeOrder(String onlyCpOrderID) {
        getPreferences().edit().remove(onlyCpOrderID).apply();
    }

    /**
     * Returns every entry that parses, in the map's order with no sorting; entries that fail to
     * parse are skipped but stay in the file.
     */
    public List<OrderJson> getOrders() {
        List<OrderJson> orders = new ArrayList<>();
        for (Object value : getPreferences().getAll().values()) {
            // String.valueOf turns a non-string value into text that then fails to parse, so it is
            // skipped rather than crashing the loop.
            OrderJson order = fromJson(String.valueOf(value));
            if (order != null) {
                orders.add(order);
            }
        }
        return orders;
    }

    private static OrderJson fromJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            OrderJson order = new OrderJson();
            // Passing null as the fallback makes a missing key come back as null instead of an
            // empty string.
            order.setOnlyCpOrderID(json.optString("onlyCpOrderID", null));
            order.setCpOrderID(json.optString("cpOrderID", null));
            order.setUserID(json.optString("userID", null));
            order.setExt(json.optString("ext", null));
            // A missing createTime comes back as 0, and a missing price as 0 through the explicit
            // fallback.
            order.setCreateTime(json.optLong("createTime"));
            order.setPrice(json.optDouble("price", 0));
            order.setCurrency(json.optString("currency", null));
            order.setGooglePayOrderID(json.optString("googlePayOrderID", null));
            order.setOrderDataJson(json.optString("orderDataJson", null));
            return order;
        } catch (JSONException e) {
            SDKLoggerUtil.getLogger().e("read order failed: " + e.getMessage());
            return null;
        }
    }
}
