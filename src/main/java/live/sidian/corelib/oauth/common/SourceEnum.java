/*
 * Lists the supported OAuth providers by a lowercase value, which appears in start URLs and is
 * looked up case-insensitively by of.
 */
package live.sidian.corelib.oauth.common;

import cn.hutool.core.util.StrUtil;

/**
 * 暂时只有gitee和github能用
 */
public enum SourceEnum {
    GITEE("gitee"),
    GITHUB("github");

    private final String value;

    SourceEnum(String value) {
        this.value = value;
    }

    /**
     * 获取身份枚举
     */
    public static SourceEnum of(String value) {
        // Linear case-insensitive scan: "GitHub" gives GITHUB, while an unmatched value gives
        // null.
        for (SourceEnum item : SourceEnum.values()) {
            if (StrUtil.equalsIgnoreCase(item.getValue(), value)) {
                return item;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
