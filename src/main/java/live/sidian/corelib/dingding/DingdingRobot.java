/*
 * Sends text messages to a DingTalk custom robot. calcSign signs the current timestamp with
 * HMAC-SHA256 keyed by the secret, and sendText adds that timestamp and signature to the webhook
 * URL. It then posts a JSON text message and reports success when the reply's errcode is 0.
 */
package live.sidian.corelib.dingding;

import cn.hutool.core.codec.Base64Encoder;
import cn.hutool.core.net.URLEncoder;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;

/**
 * 钉钉自定义机器人
 */
public class DingdingRobot {
    String webhook;
    String secret;

    Sign calcSign() {
        // 制作签名
        Long timestamp = System.currentTimeMillis();// 时间戳

        // The signed string is the timestamp, a newline and the secret, hashed with the secret
        // itself as key.
        byte[] data = new HMac(HmacAlgorithm.HmacSHA256, StrUtil.utf8Bytes(secret))
                .digest(timestamp + "\n" + secret);// 加密的到的值
        // The Base64 output is URL-encoded with every reserved character escaped, so '+', '/' and
        // '=' survive as query values.
        String sign = URLEncoder.createAll()
                .encode(Base64Encoder.encode(data), StandardCharsets.UTF_8);
        return new Sign(timestamp, sign);
    }

    public boolean sendText(String message) {
        Sign sign = calcSign();
        // Parameters are joined with '&', so the webhook is expected to carry a query string
        // already.
        String res = HttpUtil.createPost(String.format("%s&timestamp=%d&sign=%s", webhook, sign.getTimestamp(), sign.getSign()))
                .body(String.format("{\n" +
                        "    \"msgtype\": \"text\", \n" +
                        "    \"text\": {\n" +
                        "        \"content\": \"%s\"\n" +
                        "    }\n" +
                        "}", JSONUtil.quote(message, false)))
                .execute()
                .body();
        return JSONUtil.parseObj(res).get("errcode", Integer.class) == 0;
    }

    public DingdingRobot(final String webhook, final String secret) {
        this.webhook = webhook;
        this.secret = secret;
    }
}
