/*
 * Runs a blocking desktop OAuth login. login stores the app under a fresh random state, opens the
 * provider's authorisation page in the browser and polls until OAuthController.clientLogin puts
 * the resulting AuthUser under that state. Both maps are shared with the controller and lose the
 * state's entries in a finally block, whether the wait succeeds, times out or throws.
 */
package live.sidian.corelib.oauth.client;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.thread.ThreadUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import live.sidian.corelib.basic.SystemUtil;

import me.zhyd.oauth.model.AuthUser;

public class OAuthUtil {
    /**
     * 保存"key:state, value:用户信息" 获取到授权成功后存入
     */
    static final Map<String, AuthUser> authUserHolder = new ConcurrentHashMap<>();
    /**
     * 保存参数 requestId:state, 在获取到AuthUser后,自动清除
     */
    static final Map<String, OAuthApp> appHolder = new ConcurrentHashMap<>();

    /**
     * 登录,会将授权地址自动放入默认浏览器进行登录
     *
     * @param app 需要认证的来源
     * @return 用户信息,注意,求需要的关键信息大多列表中所列的信息中不包含,需要用tokenApi进行获取.
     * 如果登录过程中出现超时(浏览器打开后15秒内没有登录成功),或者其他异常,则返回null
     */
    public static AuthUser login(OAuthApp app) {
        // 生成一个state
        String state = UUID.randomUUID().toString();
        appHolder.put(state, app);
        try {
            // 开始登录验证,认证成功的用户自动写入authUserHolder
            return doGetAuthUser(app, state);
        } finally {
            // 清除缓存
            appHolder.remove(state);
            authUserHolder.remove(state);
        }

    }

    /**
     * 获取用户信息
     */
    private static AuthUser doGetAuthUser(OAuthApp app, String state) {
        // 在浏览器中打开授权地址
        if (!SystemUtil.browse(app.generate().authorize(state))) {
            return null;
        }
        // Polls every 500 ms while fewer than 15 whole seconds have passed, so about 30 checks.
        // The loop also stops if the sleep reports an interruption, returning whatever was found,
        // possibly null.
        AuthUser user = null;
        // 循环获取用户信息
        long cur = System.currentTimeMillis();
        // 等待用户信息
        while ((System.currentTimeMillis() - cur) / 1000 < 15
                && ThreadUtil.sleep(500)
                && (user = authUserHolder.get(state)) == null) ;
        return user;
    }
}
