/*
 * Holds an OAuth client's provider, client id, secret, redirect URI and scopes, and turns them
 * into a JustAuth AuthRequest for Gitee or GitHub.
 */
package live.sidian.corelib.oauth.common;

import java.util.List;

import me.zhyd.oauth.config.AuthConfig;
import me.zhyd.oauth.request.AuthGiteeRequest;
import me.zhyd.oauth.request.AuthGithubRequest;
import me.zhyd.oauth.request.AuthRequest;

/**
 * oauth应用参数的公共部分
 */
public class OAuthBaseApp {
    /**
     * 授权服务提供商
     */
    SourceEnum source;
    String clientId;
    String clientSecret;
    /**
     * 授权成功后的回调地址
     */
    String redirectUri;
    /**
     * 授权作用域,为空时使用默认作用域
     */
    List<String> scopes;

    public OAuthBaseApp(SourceEnum source, String clientId, String clientSecret, String redirectUri, List<String> scopes) {
        this.source = source;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
    }

    public SourceEnum getSource() {
        return source;
    }

    /**
     * 生成授权请求
     *
     * @return 对应来源的AuthRequest
     */
    public AuthRequest generate() {
        // A new config and request are built on every call, so field changes apply to later
        // requests.
        AuthConfig config = AuthConfig.builder()
                .clientId(clientId)
                .clientSecret(clientSecret)
                .redirectUri(redirectUri)
                .scopes(scopes)
                .build();
        // A null source makes the switch throw NullPointerException before reaching default.
        switch (source) {
            case GITEE:
                return new AuthGiteeRequest(config);
            case GITHUB:
                return new AuthGithubRequest(config);
            default:
                // Reached for any source other than GITEE or GITHUB.
                throw new IllegalArgumentException("不支持的来源:" + source);
        }
    }
}
