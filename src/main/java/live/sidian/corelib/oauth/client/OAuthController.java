/*
 * Receives the provider's redirect during a desktop login started by OAuthUtil.login, completes
 * the login and hands the user to the waiting thread through OAuthUtil.authUserHolder. The state
 * parameter links the callback to the OAuthApp stored for it. Afterwards the browser is sent to a
 * small page that reports success or failure.
 */
package live.sidian.corelib.oauth.client;

import cn.hutool.core.util.StrUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.model.AuthCallback;
import me.zhyd.oauth.model.AuthResponse;
import me.zhyd.oauth.model.AuthUser;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 暂时使用默认回调地址
 */
@RestController
@RequestMapping("/oauth/client")
public class OAuthController {

    @GetMapping("/login")
    public void clientLogin(AuthCallback authCallback, HttpServletResponse httpResponse) throws IOException {
        // A blank or unknown state ends the request without a redirect, since no pending login
        // matches it.
        if (StrUtil.isBlank(authCallback.getState())) {
            return;
        }
        OAuthApp param = OAuthUtil.appHolder.get(authCallback.getState());
        if (param == null) {
            return;
        }
        // 登录
        AuthResponse<AuthUser> response = param.generate().login(authCallback);
        if (response.ok()) {
            // 成功
            OAuthUtil.authUserHolder.put(authCallback.getState(), response.getData());
        }
        // The redirect is sent on failure too, so once a pending state was found the user always
        // lands on the tip page.
        httpResponse.sendRedirect("/oauth/client/tip?success=" + response.ok());
    }

    @GetMapping(value = "/tip", produces = "text/html")
    public String tip(boolean success) {
        return """
                <!DOCTYPE html>
                <html lang="en">
                <head>
                    <meta charset="UTF-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    <title>Document</title>
                </head>
                <body>
                """ +
                String.format("    %s\n", success ? "授权成功" : "授权失败") +
                """
                </body>
                </html>""";
    }
}
