-- 元数据表（MetaInfoDo / MetaUtil），code唯一
CREATE TABLE IF NOT EXISTS `meta_info` (
    `id`         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `code`       VARCHAR(255) NOT NULL UNIQUE,
    `real_value` TEXT,
    `enable`     BOOLEAN      NOT NULL DEFAULT TRUE
);
