/*
 * Adds file helpers that resolve each File to its canonical path (links, "." and ".." resolved)
 * before listing it, testing existence, relativizing or checking containment, and that read
 * timestamps through java.nio basic attributes. Each checked IOException is rethrown as the
 * unchecked nested FileException, so callers need no try blocks. Path strings pass through the
 * inherited normalize before the absolute-path test.
 */
package live.sidian.corelib.basic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * 文件工具类，扩展hutool工具类
 */
public class FileUtil extends cn.hutool.core.io.FileUtil{


    /* 封装文件异常 */
    public static class FileException extends RuntimeException{

        public FileException(String message) {
            super(message);
        }

        public FileException(Throwable cause) {
            super(cause);
        }

        public FileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A null file throws NullPointerException here, not FileException; canonicalizing first means
     * the inherited ls(String) receives an already resolved path.
     */
    public static File[] ls(File file){
        try {
            return ls(file.getCanonicalFile().toString());
        }catch (IOException ioException){
            throw new FileException("列出文件失败",ioException);
        }
    }

    /**
     * A null file returns false before any canonicalization, because the && short-circuits.
     */
    public static boolean exist(File file){
        try {
            return null != file && file.getCanonicalFile().exists();
        }catch (IOException ioException){
            throw new FileException(ioException);
        }
    }
    public static File getCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        }catch (IOException e){
            throw new FileException(e);
        }
    }


    /**
     * Millis since the epoch. Where the file system keeps no creation time, the JDK returns an
     * implementation-chosen fallback value instead of failing.
     */
    public static long getCreateTime(File file){
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                    .creationTime().toMillis();
        }catch (IOException e){
            throw new FileException("无法获取创建时间", e);
        }
    }

    public static long getAccessTime(File file){
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                    .lastAccessTime().toMillis();
        }catch (IOException e){
            throw new FileException("无法获取访问时间", e);
        }
    }

    public static long getModifiedTime(File file){
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                    .lastModifiedTime().toMillis();
        }catch (IOException e){
            throw new FileException("无法获取修改时间", e);
        }
    }

    /**
     * The result leads from target to source: target /a/b with source /a/b/c/d.txt gives c/d.txt,
     * and with source /a/x gives ../x.
     */
    public static File relativize(File target, File source){
        try{
            // 基于规范化路径计算 source 相对于 target 的路径
            return target.getCanonicalFile().toPath().relativize(source.getCanonicalFile().toPath()).toFile();
        }catch (IOException e){
            throw new FileException("获取相对路径失败", e);
        }
    }

    public static String relativizeAndNormalize(File target, File source){
        return normalize(relativize(target, source).toString());
    }

    /**
     * The parent method is called by its qualified name; an unqualified call with the same
     * signature would resolve to this method and recurse forever.
     */
    public static boolean isAbsolutePath(String path){
        return cn.hutool.core.io.FileUtil.isAbsolutePath(normalize(path));
    }
    public static boolean isRelativePath(String path){
        return !isAbsolutePath(path);
    }

    /**
     * A directory counts as containing itself, since equal paths satisfy startsWith.
     */
    public static boolean contains(File dir, File file){
        try {
            // 按路径元素比较，避免 /a/b 被误判为包含 /a/bc
            return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException e) {
            throw new FileException(e);
        }
    }

    public static String pwd(){
        return TryUtil.castEx(() -> file(new File(""))
                .getCanonicalFile().toString(), FileException.class);
    }
}
