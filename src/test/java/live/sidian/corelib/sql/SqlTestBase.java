/*
 * Shared Spring Boot application for the SQL tests. Subclasses all use this one configuration, so
 * Spring's test context cache lets them share one application, and the schema script runs when it
 * starts. The 500 ms Hikari connection timeout makes a request for a connection from an exhausted
 * pool fail quickly rather than wait.
 */
package live.sidian.corelib.sql;

import live.sidian.corelib.basic.meta.MetaInfoMapper;
import live.sidian.corelib.basic.meta.MetaUtil;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

/** 一个应用：SpringSqlHelper、MetaUtil（启动检查首个实例），meta_info 表由 sql/meta_info.sql 建 */
@SpringBootTest(classes = SqlTestBase.Cfg.class, properties = {"meta-info.first-flag.check=true",
        "spring.sql.init.mode=always", "spring.sql.init.schema-locations=classpath:sql/meta_info.sql",
        "spring.datasource.hikari.connection-timeout=500"})
public abstract class SqlTestBase {
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({SpringSqlHelper.class, MetaUtil.class})
    @MapperScan(basePackageClasses = MetaInfoMapper.class)
    public static class Cfg {
    }
}
