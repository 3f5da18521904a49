/*
 * Adds match counting and replacement by match index or by callback to hutool's ReUtil. Each
 * method compiles its regex with DOTALL through PatternPool and returns 0 or null when regex or
 * text is null.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.lang.PatternPool;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReUtil extends cn.hutool.core.util.ReUtil {
    public static int matchSize(String regex, CharSequence text) {
        int result = 0;
        if (regex == null || text == null) {
            return 0;
        } else {
            // Compiles through the shared pattern cache with Pattern.DOTALL.
            Pattern pattern = PatternPool.get(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(text);
            // Counts non-overlapping matches: "aa" gives 2 in "aaaa" but 1 in "aaa".
            while(matcher.find()) {
                result++;
            }

            return result;
        }
    }

    public static String replaceByIndex(String regex, CharSequence text, int index, String replacement) {
        if (regex == null || text == null) {
            return null;
        } else {
            Pattern pattern = PatternPool.get(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            int i = 0;
            while(matcher.find()) {
                // index is zero-based over the matches, and if it is never reached the text comes
                // back unchanged. The chosen replacement goes through appendReplacement unquoted,
                // so $1 refers to a group.
                if (i == index) {
                    matcher.appendReplacement(sb, replacement);
                } else {
                    // keep the original match literally
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
                }
                i++;
            }

            matcher.appendTail(sb);
            return sb.toString();
        }
    }

    public static String replaceEach(String regex, CharSequence text, BiFunction<String, Function<Integer, String>, String> replace) {
        if (regex == null || text == null) {
            return null;
        } else {
            Pattern pattern = PatternPool.get(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while(matcher.find()) {
                // The callback gets the whole match and a lookup from group number to group text.
                // Its result is not quoted, so $ and backslash in it act as replacement syntax.
                matcher.appendReplacement(sb, replace.apply(matcher.group(), matcher::group));
            }
            matcher.appendTail(sb);
            return sb.toString();
        }
    }
}
