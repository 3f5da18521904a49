/*
 * URL schemes recognised by GitUtils, each told apart by a literal prefix alone. of returns the
 * first matching constant, or null for blank or unmatched URLs.
 */
package live.sidian.corelib.git;

import cn.hutool.core.util.StrUtil;

public enum UrlType {

    HTTPS("https://"),
    GIT("git@"),
    FILE("file://");

    private final String prefix;

    UrlType(String prefix) {
        this.prefix = prefix;
    }

    public boolean matchUrl(String url) {
        if (StrUtil.isBlank(url)) {
            return false;
        }
        return url.startsWith(prefix);
    }

    public static UrlType of(String url) {
        for (UrlType type : UrlType.values()) {
            if (type.matchUrl(url)) {
                return type;
            }
        }
        return null;
    }

}
