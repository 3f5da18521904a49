/*
 * Renders values from Nashorn scripts as text for output. Lists and script arrays become
 * bracketed, comma-joined lists of their rendered elements. Strings are trimmed, and whole-valued
 * doubles lose their decimal part.
 */
package live.sidian.corelib.other;

import cn.hutool.core.convert.Convert;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.NumberUtil;

/**
 * 脚本执行工具
 */
public class ScriptUtil {

    /**
     * 格式化成输出文本
     */
    public static String toStr(Object val) {

        if (val == null) {
            return null;
        }

        Iterable<?> array = null;
        if (Iterable.class.isAssignableFrom(val.getClass())) {
            array = (Iterable<?>) val;
        } else if (ScriptObjectMirror.class.isAssignableFrom(val.getClass()) && ((ScriptObjectMirror) val).isArray()) {
            array = ((ScriptObjectMirror) val).values();
        }

        if (array != null) {
            // Each element goes back through toStr, so nested arrays render as nested brackets.
            return String.format("[%s]", CollUtil.stream(array).map(ScriptUtil::toStr).collect(Collectors.joining(", ")));
        } else if (String.class.isAssignableFrom(val.getClass())) {
            return ((String) val).trim();
        } else if (Double.class.isAssignableFrom(val.getClass()) && NumberUtil.isInteger((Double) val)) {
            // BigDecimal avoids the trailing ".0" and exponent notation; for example, 3.0 prints
            // as "3" instead of "3.0".
            return new BigDecimal((Double) val).toPlainString();
        } else {
            return Convert.toStr(val);
        }

    }
}
