package live.sidian.corelib.oauth.api.gitee.entity;

import lombok.Data;

/**
 * Gitee公钥
 */
@Data
public class PubKey {
    /**
     * 公钥id
     */
    Integer id;
    /**
     * 公钥内容
     */
    String key;
    /**
     * 公钥名称
     */
    String title;
}
