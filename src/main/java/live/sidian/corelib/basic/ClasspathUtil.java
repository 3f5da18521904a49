package live.sidian.corelib.basic;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 资源路径工具类
 */
public class ClasspathUtil {

    /**
     * 根据资源路径获取
     */
    public static String[] getResources(String pattern) {
        LinkedList<String> res = CollUtil.newLinkedList();
        Resource[] resources;
        try {
            // Pattern resolution failure yields an empty array instead of an exception.
            PathMatchingResourcePatternResolver resourcePatternResolver =
                    new PathMatchingResourcePatternResolver();
            resources = resourcePatternResolver.getResources(pattern);
        } catch (IOException e) {
            return new String[0];
        }

        for (Resource resource : resources) {
            if (resource instanceof ClassPathResource) {
                // Classpath entries already hold a path relative to the classpath root.
                res.add(((ClassPathResource) resource).getPath());
            } else if (resource instanceof FileSystemResource) {
                // File entries are cut to the part after the last "classes" segment, or when there
                // is none after the classpath root that holds them, and backslashes become
                // slashes, turning build/classes/a\b.txt into a/b.txt; push puts these at the head
                // of the list, so they come before classpath entries.
                String path = ((FileSystemResource) resource).getFile().getPath();
                int index = path.lastIndexOf("classes");
                res.push(path.substring(index < 0 ? getRootLength(path)
                        : index + "classes".length() + 1).replaceAll("\\\\", "/"));
            } else {
                // Any other resource kind, such as one inside a jar, aborts the whole call.
                throw new UnsupportedOperationException("不支持此该类型资源解析");
            }
        }

        return res.toArray(new String[0]);
    }

    /**
     * 文件所在classpath根目录的路径长度（含分隔符），不在classpath下时为0
     */
    private static int getRootLength(String path) {
        Resource[] roots = TryUtil.castToRuntime(() -> new PathMatchingResourcePatternResolver().getResources("classpath*:"));
        for (Resource root : roots) {
            String rootPath = TryUtil.castToRuntime(() -> root.isFile() ? root.getFile().getPath() + File.separator : null);
            if (rootPath != null && path.startsWith(rootPath)) {
                return rootPath.length();
            }
        }
        return 0;
    }

}
