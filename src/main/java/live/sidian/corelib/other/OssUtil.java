/*
 * Reads, writes and signs links for Alibaba Cloud OSS objects through the OSS client bean taken
 * from the Spring context. OssFile names an object by bucket and key plus the original file name.
 * It can build a fresh unique key or be rebuilt from its colon-joined path string.
 */
package live.sidian.corelib.other;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.aliyun.oss.OSS;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import lombok.Data;
import lombok.experimental.Accessors;

import live.sidian.corelib.basic.Assert;
import live.sidian.corelib.basic.DateUtil;

/**
 * 阿里云OSS
 */
public class OssUtil {

    /**
     * 客户端
     */
    public static OSS ossClient() {
        // Looked up on every call, so a Spring context holding an OSS bean must already be
        // running.
        return SpringUtil.getBean(OSS.class);
    }

    /**
     * 读取文件流
     */
    public static InputStream read(OssFile file) {
        return ossClient().getObject(file.bucket, file.fileKey).getObjectContent();
    }

    /**
     * 上传流
     */
    public static OssFile upload(OssFile file, InputStream inputStream) {
        ossClient().putObject(file.bucket, file.fileKey, inputStream);
        return file;
    }

    /**
     * 上传流
     */
    public static OssFile upload(OssFile file, Consumer<OutputStream> producer) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The producer's whole output is buffered in memory before the upload starts.
        producer.accept(outputStream);
        return upload(file, new ByteArrayInputStream(outputStream.toByteArray()));
    }

    /**
     * OSS文件
     */
    @Data
    @Accessors(chain = true)
    public static class OssFile {
        /**
         * 阿里云OSS文件-bucket名称
         */
        String bucket;

        /**
         * 阿里云OSS文件-key
         *   key规则：${dir}/${objectId}-${fileUploadDate}-${fileName}
         */
        String fileKey;

        /**
         * 文件名称
         */
        String fileName;

        /**
         * The key is dir, one trailing slash removed, then a new object id, today's date and the
         * file name, so repeated uploads of one name get distinct keys. The bucket comes from the
         * oss.bucket property.
         */
        public static OssFile of(String dir, String fileName) {
            return new OssFile().setBucket(SpringUtil.getProperty("oss.bucket"))
                    .setFileName(fileName)
                    .setFileKey(String.format("%s/%s-%s-%s", StrUtil.removeSuffix(dir, "/"), IdUtil.objectId(), DateUtil.formatDate(new Date()), fileName));
        }

        /**
         * Gives bucket:key:name, which ofPath parses back.
         */
        public String toPath() {
            return String.format("%s:%s:%s", bucket, fileKey, fileName);
        }

        /**
         * Kept out of JSON, so serializing an OssFile does not sign a new URL each time.
         */
        @JsonIgnore
        public String getTempUrl() {
            return OssUtil.getTempUrl(this);
        }

        public static OssFile ofPath(String path) {
            Assert.isTrue(StrUtil.isNotBlank(path), "参数格式不对：" + path, IllegalArgumentException.class);

            List<String> strList = StrUtil.split(path, ":");

            // Exactly three parts are required, so a colon inside the key or file name makes the
            // path be rejected.
            Assert.isTrue(strList.size() == 3, "参数格式不对：" + path, IllegalArgumentException.class);

            return new OssFile()
                    .setBucket(strList.get(0))
                    .setFileKey(strList.get(1))
                    .setFileName(strList.get(2));
        }
    }

    /**
     * 得到下载临时地址
     */
    public static String getTempUrl(OssFile file) {
        // The signed link expires one hour after it is generated.
        URL url = ossClient().generatePresignedUrl(file.bucket, file.fileKey, DateUtil.offsetHour(new Date(), 1));
        String urlStr = url.toString();
        // Only a plain http prefix is rewritten, so the returned link always uses https when it
        // started as http.
        if (StrUtil.startWith(urlStr, "http://")) {
            urlStr = "https://" + StrUtil.removePrefix(urlStr, "http://");
        }
        return urlStr;
    }
}
