/*
 * Handles browser-based third-party login in two requests. startLogin resolves the registered app
 * for the provider name and stores the app and the caller's return address under a fresh random
 * state. It then redirects to the provider's authorisation page. The provider calls login back
 * with that state, which finds the app again, completes the login and passes the user to
 * OAuthUtil's callback. Finally the browser is sent back to the stored address. Both records live
 * in OAuthUtil's timed caches, so a callback arriving after they expire is ignored.
 */
package live.sidian.corelib.oauth.server;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.model.AuthResponse;
import me.zhyd.oauth.model.AuthUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 处理第三方登录
 */
@RestController
@RequestMapping("/oauth")
public class OAuthController {

    private static final Logger log = LoggerFactory.getLogger(OAuthController.class);

    /**
     * 开始登录
     *
     * @param source        来源
     * @param curUrl        需要返回的地址
     * @param httpResponse  resp
     */
    @ApiOperation("开始登录")
    @GetMapping("/start/{source}")
    public void startLogin(@PathVariable String source,
                           String curUrl,
                           HttpServletResponse httpResponse) throws IOException {
        // 生成state
        String state = UUID.randomUUID().toString();
        // 获取app
        OAuthApp app = OAuthUtil.getApp(source);
        // An unknown or unregistered provider name ends the request without a redirect.
        if (app == null) {
            return;
        }
        // 存入params
        OAuthUtil.appHolder.put(state, app);
        // 存入被打扰前地址
        OAuthUtil.originalUrlHolder.put(state, curUrl);
        // 实际重定向地址
        String redirectUrl = app.generate().authorize(state);
        httpResponse.sendRedirect(redirectUrl);
    }

    /**
     * 登录
     *
     * @param authCallback params
     * @param httpResponse 返回给用户
     */
    @ApiOperation("回调地址,真正登录接口")
    @GetMapping("/login")
    public void login(AuthCallback authCallback, HttpServletResponse httpResponse) throws IOException {
        // 获取到state
        String state = authCallback.getState();
        // A blank state, or one whose cached app has expired or never existed, ends the request
        // with no redirect.
        if (StrUtil.isBlank(state)) {
            return;
        }
        // 获取AuthRequest
        OAuthApp app = OAuthUtil.appHolder.get(state);
        if (app == null) {
            return;
        }
        // 开始认证
        AuthResponse<AuthUser> response = app.generate().login(authCallback);

        // 如果认证成功
        if (response.ok()) {
            // 有登录完成处理
            if (OAuthUtil.callback == null) {
                log.warn("用户进行了三方登录,但未检测到回调函数");
            } else {
                // 回调
                OAuthUtil.callback.accept(response.getData());
            }
        }
        // The browser returns to the stored address whether or not the login succeeded.
        httpResponse.sendRedirect(OAuthUtil.originalUrlHolder.get(state));
    }

}
