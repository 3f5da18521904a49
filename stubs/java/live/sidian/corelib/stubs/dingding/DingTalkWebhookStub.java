// Stands in for DingTalk's custom robot webhook (https://oapi.dingtalk.com/robot/send?access_token=...):
// checks access_token, content type, timestamp (within an hour) and sign, which must equal
// Base64(HmacSHA256(secret, timestamp + "\n" + secret)) once the query is URL-decoded, as DingTalk
// documents; keeps the text of accepted messages and answers {"errcode":0,...}, else a non-zero errcode.
package live.sidian.corelib.stubs.dingding;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DingTalkWebhookStub implements Closeable {
    /** texts of the accepted messages */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final String token;
    private final String secret;
    private final HttpServer server;

    public DingTalkWebhookStub(String token, String secret) throws IOException {
        this.token = token;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/robot/send", this::handle);
        server.start();
    }

    /** the robot's webhook address */
    public String webhook() {
        // The address is plain HTTP on a loopback port, whereas DingTalk's real robot endpoint is
        // HTTPS.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/robot/send?access_token=" + token;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        JSONObject msg;
        try {
            msg = JSONUtil.parseObj(body);
        } catch (RuntimeException e) {
            msg = null;
        }
        if (msg == null) {
            answer = "{\"errcode\":40035,\"errmsg\":\"缺少参数 json\"}";
        } else if (!token.equals(q.get("access_token"))) {
            answer = "{\"errcode\":300001,\"errmsg\":\"token is not exist\"}";
        } else if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
            answer = "{\"errcode\":43004,\"errmsg\":\"无效的HTTP HEADER Content-Type\"}";
        } else if (!signOk(q.get("timestamp"), q.get("sign"))) {
            answer = "{\"errcode\":310000,\"errmsg\":\"sign not match\"}";
        } else {
            messages.add(msg.getByPath("text.content", String.class));
            answer = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private boolean signOk(String timestamp, String sign) {
        if (timestamp == null || sign == null || !timestamp.matches("\\d{1,18}")
                || Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > 3600_000L) {
            return false;
        }
        byte[] mac = new HMac(HmacAlgorithm.HmacSHA256, secret.getBytes(StandardCharsets.UTF_8))
                .digest(timestamp + "\n" + secret);
        return Base64.encode(mac).equals(sign);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
