/*
 * Calls the Gitee v5 REST endpoints for the authorised user's public keys: fetch one by id, list
 * all, test by title and add one. Every request carries the access token taken from the AuthUser
 * given to the constructor. Each response then goes through verify, which throws ApiException for
 * any non-2xx status, before its JSON body is mapped onto PubKey objects. existPubKey builds on
 * getPubKeys, so it costs one request per result page.
 */
package live.sidian.corelib.oauth.api.gitee;

import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.util.LinkedList;
import java.util.List;

import live.sidian.corelib.oauth.api.gitee.entity.PubKey;
import live.sidian.corelib.oauth.api.gitee.exception.ApiException;

import lombok.NonNull;

import me.zhyd.oauth.model.AuthUser;

/**
 * Gitee开放API
 */
public class GiteeApi {

    AuthUser user;

    /**
     * 初始化
     * @param user 用户授权信息
     */
    public GiteeApi(@NonNull AuthUser user) {
        this.user = user;
    }

    /**
     * 获取令牌
     * @return 用户令牌
     */
    private String getToken() {
        return user.getToken().getAccessToken();
    }

    /**
     * 获取公钥
     * @param id 公钥id
     * @return 公钥实体
     */
    public PubKey getPubKey(int id) {
        HttpResponse httpResponse = HttpUtil
                .createGet("https://gitee.com/api/v5/user/keys/" + id)
                .form("access_token", this.getToken())
                .execute();
        // 验证
        verify(httpResponse);
        return JSONUtil.toBean(httpResponse.body(), PubKey.class);
    }

    /**
     * 获取全部的公钥
     * @return 所有的公钥
     */
    public List<PubKey> getPubKeys() {
        LinkedList<PubKey> res = new LinkedList<>();
        int curPage = 1;
        int totalPage;
        // curPage is compared before it is incremented. With total_page 3, pages 1, 2 and 3 are
        // fetched (1<3, 2<3, then 3<3 stops), and a total of 0 or 1 still fetches only page 1.
        do {
            HttpResponse response = HttpUtil
                    .createGet("https://gitee.com/api/v5/user/keys")
                    .form("access_token", this.getToken())
                    .form("page", curPage)
                    .form("per_page", 100)
                    .execute();
            // 验证
            verify(response);
            totalPage = Integer.parseInt(response.header("total_page"));
            res.addAll(JSONUtil.parseArray(response.body()).toList(PubKey.class));
        } while (curPage++ < totalPage);
        return res;
    }

    /**
     * 判断公钥是否存在,判断标准:同名
     *
     * @param title 名称
     * @return true 存在 false不存在
     */
    public boolean existPubKey(String title) {
        // Title match is exact and case-sensitive, and every page is downloaded before matching
        // starts.
        return getPubKeys().stream()
                .anyMatch(pubKey -> pubKey.getTitle().equals(title));
    }

    /**
     * 添加一个公钥
     *
     * @param pubKey 将要添加的公钥
     * @return 已添加的公钥
     */
    public PubKey addPubkey(PubKey pubKey) {
        HttpResponse httpResponse = HttpUtil
                .createPost("https://gitee.com/api/v5/user/keys")
                .form("access_token", this.getToken())
                .form("key", pubKey.getKey())
                .form("title", pubKey.getTitle())
                .execute();
        // 验证
        verify(httpResponse);
        return JSONUtil.toBean(httpResponse.body(), PubKey.class);
    }

    private void verify(HttpResponse response) {
        if (!response.isOk()) {
            throw new ApiException("接口调用失败:" + response.body());
        }
    }
}
