/*
 * Adds query-parameter reading and rewriting, built on Spring's UriComponentsBuilder, to an
 * inherited URL utility.
 */
package live.sidian.corelib.basic;

import java.util.List;

import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class URLUtil extends cn.hutool.core.util.URLUtil {

    /**
     * 获取第一个匹配的参数
     */
    public static String getParam(String url, String name) {
        return CollUtil.getFirst(getMultiParam(url, name));
    }

    public static String setParam(String url, String name, Object... values) {
        // Replaces every existing value of name with values; given no values, the parameter is
        // removed.
        return UriComponentsBuilder.fromUriString(url).replaceQueryParam(name, values).build().toString();
    }

    public static List<String> getMultiParam(String url, String name) {
        MultiValueMap<String, String> queryParams = UriComponentsBuilder.fromUriString(url).build().getQueryParams();
        // Null when the URL has no such parameter.
        return queryParams.get(name);
    }

}
