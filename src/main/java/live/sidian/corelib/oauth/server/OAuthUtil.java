/*
 * Holds the server-side OAuth state: one registered app per provider, a single success callback,
 * and two timed caches that map a login's random state to its app and to its return address.
 * registerApp and registerCallback should run before logins start, since the controller reads
 * these fields directly.
 */
package live.sidian.corelib.oauth.server;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.net.URLEncoder;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import live.sidian.corelib.oauth.common.SourceEnum;

import me.zhyd.oauth.model.AuthUser;

/**
 * OAuth工具类,使用之前请先调用{@link #registerApp(OAuthApp)}注册一个OAuthApp
 */
public class OAuthUtil {

    /**
     * Cache lifetime: 15 × 60 × 1000 = 900000 ms, so cached login entries expire after 15 minutes.
     */
    private static final long EXPIRED_TIME = 15 * 60 * 1000L;

    /**
     * 来源 -> oauth应用
     */
    static Map<SourceEnum, OAuthApp> sourceAppMap = new ConcurrentHashMap<>();
    static Consumer<AuthUser> callback = null;
    static final TimedCache<String, OAuthApp> appHolder
            = CacheUtil.newTimedCache(EXPIRED_TIME);
    static final TimedCache<String, String> originalUrlHolder
            = CacheUtil.newTimedCache(EXPIRED_TIME);

    /**
     * 注册一个oauth应用
     * 同一来源(gitee)的第三方应用只能有一个,会被覆盖
     * @param app oauth应用
     */
    public static void registerApp(OAuthApp app) {
        // Keyed by source, so a second app for the same provider replaces the first.
        sourceAppMap.put(app.getSource(), app);
    }

    /**
     * 根据来源获取oauth应用
     * @param source 来源(github)
     * @return oauth应用
     */
    static OAuthApp getApp(String source) {
        SourceEnum sourceEnum = SourceEnum.of(source);
        // Unknown provider names and providers with no registered app both yield null.
        if (sourceEnum == null) return null;
        return sourceAppMap.get(sourceEnum);
    }

    /**
     * 注册回调函数
     * @param callback 用户授权成功后接收到用户信息
     */
    public static void registerCallback(Consumer<AuthUser> callback) {
        OAuthUtil.callback = callback;
    }

    /**
     * 获取一个调用开始登录的网址
     * @param source 来源
     * @param backUrl 操作成功后重定向地址
     * @return 需要调用的地址
     */
    public static String getStartUrl(SourceEnum source, String backUrl) {
        OAuthApp app = sourceAppMap.get(source);
        if (app != null) {
            // Percent-encodes backUrl so its own ? and & stay inside the curUrl parameter. For
            // example, host H and GITEE give H/oauth/start/gitee?curUrl= followed by the encoded
            // address.
            return String.format(
                    "%s/oauth/start/%s?curUrl=%s",
                    app.getHost(),
                    source.getValue(),
                    URLEncoder.createAll().encode(backUrl, StandardCharsets.UTF_8));
        } else {
            return null;
        }
    }
}
