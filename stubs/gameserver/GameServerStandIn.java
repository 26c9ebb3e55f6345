/*
 * 替身（stand-in）：游戏服务端，在 127.0.0.1 的随机端口上只处理 GOOGLE_PAY_VERIFY 的路径。
 * 默认未付款：以 {"status":"1","msg":"unpaid"} 拒绝；只有测试自己调用 setPaying(true) 后才返回
 * {"status":"0","msg":<从 receiptData 读出的 Google 订单号>}。
 */
package gameserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import request.HttpRequestType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GameServerStandIn {
    private final HttpServer server;
    private volatile boolean paying;

    public GameServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(HttpRequestType.GOOGLE_PAY_VERIFY.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject answer = new JSONObject();
                if (paying) {
                    String receipt = JSON.parseObject(body).getString("receiptData");
                    String purchase = new String(Base64.getDecoder().decode(receipt), StandardCharsets.UTF_8);
                    answer.put("status", "0");
                    answer.put("msg", JSON.parseObject(purchase).getString("orderId"));
                } else {
                    answer.put("status", "1");
                    answer.put("msg", "unpaid");
                }
                byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public void stop() {
        server.stop(0);
    }
}
