/*
 * Runs MetaUtil, a key-value store over the meta_info table, against the test database, covering
 * saves and reads, prefix batch reads, deletes, the timed read cache, expiring locks and the
 * per-host first-start flag. The injected mapper counts rows directly to check what MetaUtil
 * wrote.
 */
package live.sidian.corelib.basic.meta;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.cache.CacheUtil;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.setting.dialect.Props;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import live.sidian.corelib.sql.SqlTestBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

class MetaUtilTest extends SqlTestBase {
    @Autowired
    MetaInfoMapper mapper;
    @Autowired
    ConfigurableApplicationContext ctx;

    /** 如新库：应用启动前尚无 meta_info 表，须先由 sql/meta_info.sql 建表，MetaUtil 才读 */
    @BeforeAll
    static void freshDatabase() throws Exception {
        // Connection settings are read straight from application.properties and used over plain
        // JDBC, so the drop needs no beans.
        Props p = new Props("application.properties");
        try (Connection c = DriverManager.getConnection(p.getStr("spring.datasource.url"),
                p.getStr("spring.datasource.username"), p.getStr("spring.datasource.password"))) {
            c.createStatement().execute("DROP TABLE IF EXISTS meta_info");
        }
    }

    @Test
    void saveGetDelete() {
        MetaUtil.delete(List.of("mk.a", "mk.n"));
        MetaUtil.save("mk.a", "x");
        MetaUtil.save("mk.n", 5);
        assertEquals("x", MetaUtil.getStr("mk.a"));
        assertEquals(5, MetaUtil.getInt("mk.n"));
        assertEquals(5L, MetaUtil.getLong("mk.n"));
        // Batch reads by prefix return the raw stored strings, so the saved 5 comes back as "5"
        // and a non-string value such as List.of(1) is stored as the JSON text [1].
        assertEquals(Map.of("mk.a", "x", "mk.n", "5"), MetaUtil.getBatch("mk."));
        MetaUtil.delete("mk.a");
        assertNull(MetaUtil.get("mk.a"));
        assertEquals(Map.of("mk.n", "5"), MetaUtil.getBatch("mk."));
        MetaUtil.save("mk.a", List.of(1));
        assertEquals("[1]", MetaUtil.get("mk.a"));
        // likeRight matches codes that start with mk., which confirms that overwriting mk.a kept
        // one row per key.
        assertEquals(2, mapper.selectCount(Wrappers.<MetaInfoDo>lambdaQuery().likeRight(MetaInfoDo::getCode, "mk.")));
        MetaUtil.delete(List.of("mk.a", "mk.n"));
        assertEquals(0, mapper.selectCount(Wrappers.<MetaInfoDo>lambdaQuery().likeRight(MetaInfoDo::getCode, "mk.")));
    }

    @Test
    void cacheExpiresWhileRead() {
        MetaUtil.timedCache = CacheUtil.newTimedCache(300);
        MetaUtil.save("mt.c", "1", true);
        // Saved without the cache flag, so only the database changes and the cached read still
        // yields 1.
        MetaUtil.save("mt.c", "2");
        assertEquals("1", MetaUtil.get("mt.c", true));
        assertEquals("2", MetaUtil.get("mt.c"));
        // Five cached reads 100 ms apart span about 500 ms, past the 300 ms lifetime, so reading
        // must not keep the entry alive and the last read sees 2.
        for (int i = 0; i < 5; i++) {
            ThreadUtil.sleep(100);
            MetaUtil.get("mt.c", true);
        }
        assertEquals("2", MetaUtil.get("mt.c", true));
    }

    @Test
    void lock() {
        MetaUtil.unlock("mt.lock");
        assertTrue(MetaUtil.lock("mt.lock", 20));
        assertFalse(MetaUtil.lock("mt.lock", 20));
        MetaUtil.unlock("mt.lock");
        assertTrue(MetaUtil.lock("mt.lock", 1));
        assertFalse(MetaUtil.lock("mt.lock", 1));
        long t = System.currentTimeMillis();
        // The lock taken with 1 is still held, so lockSync waits for it to lapse; more than 500 ms
        // elapsed shows that it blocked.
        MetaUtil.lockSync("mt.lock", 1);
        assertTrue(System.currentTimeMillis() - t > 500);
    }

    @Test
    void firstAfterRestart() {
        String key = "meta-info.first-flag.info", host = NetUtil.getLocalhostStr();
        assertTrue(MetaUtil.isFirstAfterRestart());
        assertEquals("[\"" + host + "\"]", MetaUtil.get(key));
        // Stored hosts form a JSON list; replacing it with a foreign host sets up the two init
        // cases below.
        MetaUtil.save(key, List.of("10.9.9.9"));
        SpringUtil u = ctx.getBean(SpringUtil.class); // 同一JVM中其它测试应用可能后启动，指回本应用
        u.setApplicationContext(ctx);
        u.postProcessBeanFactory(ctx.getBeanFactory());
        new MetaUtil().init(); // 另一台实例启动
        // The list lacked this host, so init appended it and left the flag unset.
        assertFalse(MetaUtil.isFirstAfterRestart());
        assertEquals("[\"10.9.9.9\",\"" + host + "\"]", MetaUtil.get(key));
        // This host is now listed, so init sets the flag again and cuts the list back to this host
        // alone.
        new MetaUtil().init(); // 本机重启
        assertTrue(MetaUtil.isFirstAfterRestart());
        assertEquals("[\"" + host + "\"]", MetaUtil.get(key));
    }
}
