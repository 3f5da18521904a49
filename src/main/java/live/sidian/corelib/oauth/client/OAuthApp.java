/*
 * Client-side OAuth settings whose redirect address is always host plus "/oauth/client/login", the
 * callback served by the client OAuthController. Each constructor ends in the list-scopes form,
 * which passes that address to OAuthBaseApp.
 */
package live.sidian.corelib.oauth.client;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import live.sidian.corelib.oauth.common.OAuthBaseApp;
import live.sidian.corelib.oauth.common.SourceEnum;

import me.zhyd.oauth.enums.scope.AuthScope;

/**
 * 参数实体
 */
public class OAuthApp extends OAuthBaseApp {

    public OAuthApp(SourceEnum source, String clientId, String clientSecret, String host) {
        this(source, clientId, clientSecret, host, (List<String>) null);
    }

    public OAuthApp(SourceEnum source, String clientId, String clientSecret, String host, List<String> scopes) {
        super(source, clientId, clientSecret, host + "/oauth/client/login", scopes);
    }

    /**
     * 构造器
     *
     * @param source       授权服务提供商
     * @param clientId     clientId
     * @param clientSecret clientSecret
     * @param scopes       授权作用域
     */
    public OAuthApp(SourceEnum source, String clientId, String clientSecret, String host, AuthScope[] scopes) {
        // Converts each AuthScope to its scope string, so an array of two scopes becomes a
        // two-element list; the four-argument form passes null instead.
        this(source, clientId, clientSecret, host, Arrays.stream(scopes).map(AuthScope::getScope).collect(Collectors.toList()));
    }
}
