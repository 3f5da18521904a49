/*
 * Saves a meta entry through MetaUtil, lists rows through MybatisUtil.enhance over the mapper, and
 * checks that MybatisUtil.map converts a page's records while keeping its paging numbers.
 */
package live.sidian.corelib.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import java.util.List;
import live.sidian.corelib.basic.meta.MetaInfoDo;
import live.sidian.corelib.basic.meta.MetaInfoMapper;
import live.sidian.corelib.basic.meta.MetaUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MybatisUtilTest extends SqlTestBase {
    @Autowired
    MetaInfoMapper mapper;

    @Test
    void enhanceAndMapPage() {
        MetaUtil.save("sqlt.mp", "v");
        List<MetaInfoDo> list = MybatisUtil.enhance(mapper).list();
        assertTrue(list.stream().anyMatch(d -> d.getCode().equals("sqlt.mp") && d.getRealValue().equals("v")));
        // Page 2 of size 3 over 7 rows gives 3 pages (7 / 3 rounded up), which map must carry over
        // with total, current and size.
        Page<MetaInfoDo> page = new Page<>(2, 3, 7);
        page.setRecords(list);
        Page<String> res = MybatisUtil.map(page, MetaInfoDo::getCode);
        assertEquals(List.of(7L, 2L, 3L, 3L), List.of(res.getTotal(), res.getCurrent(), res.getSize(), res.getPages()));
        assertEquals(list.stream().map(MetaInfoDo::getCode).toList(), res.getRecords());
    }
}
