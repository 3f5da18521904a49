/*
 * Adds string helpers to hutool's StrUtil: splitting by regex, joining with optional outer
 * separators, and removing one segment, trailing repeats of a character, or a prefix and suffix.
 */
package live.sidian.corelib.basic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class StrUtil extends cn.hutool.core.util.StrUtil {
    public static List<String> splitByRegex(String str, String regex, boolean isTrim, boolean ignoreEmpty) {
        if (str == null)
            return new ArrayList<>();
        // String.split drops trailing empty strings, so ignoreEmpty only affects leading, inner or
        // trimmed-to-empty items; a null str gives an empty list.
        return Arrays.stream(str.split(regex))
                .map(item -> isTrim ? item.trim() : item)
                .filter(item -> !ignoreEmpty || isNotEmpty(item))
                .collect(Collectors.toList());
    }

    /**
     *
     * @param around 是否在头尾也加上分隔符
     */
    public static <T> String join(CharSequence conjunction, boolean around, Iterable<T> iterable) {
        String str = join(conjunction, iterable);
        if (around) {
            // With "/" and [a, b] this gives "/a/b/" instead of "a/b".
            str = conjunction + str + conjunction;
        }
        return str;
    }

    public static String stripPart(String str, String separator, int index, boolean around) {
        List<String> list = split(str, separator, true, true);
        // A negative index counts from the end. For "/a/b/c/" with "/" and -1, the trimmed
        // non-empty parts are [a, b, c], the index becomes 2, and c is removed, which joins to
        // "/a/b/" when around is true. An index out of range removes nothing.
        index = index>=0 ? index : list.size()+index;

        int i=0;
        for (Iterator<String> iterator = list.iterator(); iterator.hasNext(); i++) {
            iterator.next();
            if (i==index) {
                iterator.remove();
                break;
            }
        }
        return join(separator, around, list);
    }

    public static String removeRepeatCharSuffix(String str, Character c) {
        if (str==null || c==null)
            return null;
        int index = str.length()-1;
        // Walks back over every trailing c, so "abc///" with '/' gives "abc", and a string made
        // only of c gives an empty string.
        while (index>=0 && Objects.equals(str.charAt(index), c))
            index--;
        return str.substring(0, index+1);
    }

    public static String splitAndGet(CharSequence str, String separator, int index) {
        return CollUtil.get(split(str, separator, true, true), index);
    }

    public static String removePrefixAndSuffix(String str, String prefix, String suffix) {
        return removeSuffix(removePrefix(str, prefix), suffix);
    }
}
