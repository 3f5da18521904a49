package live.sidian.corelib.dingding;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 钉钉机器人签名
 */
@Data
@AllArgsConstructor
public class Sign {
    /**
     * 签名用的时间戳(毫秒)
     */
    Long timestamp;
    /**
     * 已URL编码的签名
     */
    String sign;
}
