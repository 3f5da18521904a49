package live.sidian.corelib.git;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 访问远程仓库的凭证
 */
@Data
@Accessors(chain = true)
public class GitCredential {
    /**
     * 用户名, 用于https协议
     */
    String username;
    /**
     * 密码或token, 用于https协议
     */
    String password;
    /**
     * 私钥文件路径, 用于git协议(git@)
     */
    String privateKeyPath;
    /**
     * 私钥密码, 没有则为null
     */
    String passphrase;
}
