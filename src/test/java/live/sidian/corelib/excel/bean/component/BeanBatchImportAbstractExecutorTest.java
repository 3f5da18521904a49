/*
 * Defines a Person bean mapped to Excel columns, an executor that fails rows older than a maxAge
 * parameter, and a three-row sample workbook, then tests the executor directly without HTTP. The
 * executor plugs into BeanBatchImportAbstractExecutor through the sheet-name, bean-meta, validate
 * and save hooks. validate receives a ReadResult whose success rows are maps keyed by field name.
 * The test covers template export and matching, validation that stores the session and the data in
 * Redis, the error workbook built from the failed rows, and save marking the session done.
 */
package live.sidian.corelib.excel.bean.component;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.convert.Convert;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.*;
import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.cache.RedisUtil;
import live.sidian.corelib.excel.BeanExcel;
import live.sidian.corelib.excel.TableExcel;
import live.sidian.corelib.excel.bean.ReadResult;
import live.sidian.corelib.excel.bean.annotation.ExcelCol;
import live.sidian.corelib.excel.bean.meta.BeanMeta;
import lombok.Data;
import lombok.experimental.Accessors;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest(classes = BeanBatchImportAbstractExecutorTest.Cfg.class)
@DirtiesContext
class BeanBatchImportAbstractExecutorTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Cfg {
    }

    @Data
    @Accessors(chain = true)
    public static class Person {
        /**
         * require = true fails any row without a name at parse time, and the column title is
         * written with a leading *, as in *姓名.
         */
        @ExcelCol(name = "姓名", require = true)
        String name;
        @ExcelCol(name = "年龄")
        Integer age;
    }

    /** 应用的执行器：年龄超过参数maxAge的行业务校验失败 */
    public static class PersonExecutor extends BeanBatchImportAbstractExecutor<Person> {
        /**
         * Keeps the list last given to save so tests can assert on it.
         */
        List<Person> saved;

        public String getExcelName(Map<String, Object> params) {
            return "人员";
        }

        protected String getSheetName() {
            return "人员";
        }

        protected BeanMeta getBeanMeta(Map<String, Object> params) {
            return BeanExcel.getMeta(Person.class);
        }

        protected List<Person> validate(ReadResult result, Map<String, Object> params) {
            // Falls back to 200 when maxAge is absent. Convert accepts the Integer passed in this
            // test as well as a string parameter.
            int max = Convert.toInt(params.get("maxAge"), 200);
            // Iterates over a copy because bizFail takes the row out of the success data: after
            // validation only 张三 is left.
            new LinkedHashMap<>(result.getSuccessData()).forEach((i, row) -> {
                if ((Integer) row.get("age") > max) {
                    result.bizFail(i, "年龄超过" + max);
                }
            });
            // Converts the rows still marked successful into Person beans; this list is what gets
            // stored for save.
            return CollUtil.map(result.getSuccessData().values(), row -> BeanUtil.toBean(row, Person.class));
        }

        protected void save(List<Person> dataList, Map<String, Object> params) {
            saved = dataList;
        }
    }

    /** 人员表：张三20、李四150、无名30（缺必填的姓名） */
    static byte[] personXlsx() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BeanExcel excel = new BeanExcel(out)) {
            // The third person has no name, so it fails the required check, while 李四 at 150 fails
            // only when maxAge is below 150.
            excel.writeSheet("人员", Person.class, List.of(new Person().setName("张三").setAge(20),
                    new Person().setName("李四").setAge(150), new Person().setAge(30)));
        }
        return out.toByteArray();
    }

    @Test
    void validateThenErrorExcelThenSave() {
        PersonExecutor executor = new PersonExecutor();
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        executor.exportTemplate(template, Map.of());
        assertTrue(executor.matchTemplate(new ByteArrayInputStream(template.toByteArray()), Map.of()));
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        // Same sheet name but FailRow columns, so template matching must compare the header cells
        // and not only the sheet name.
        try (BeanExcel excel = new BeanExcel(other)) {
            excel.writeSheet("人员", ReadResult.FailRow.class, List.of());
        }
        assertFalse(executor.matchTemplate(new ByteArrayInputStream(other.toByteArray()), Map.of()));

        ImportSession session = new ImportSession().setSessionId("importer-t100").setExecutorCode("person");
        Map<String, Object> params = Map.of("maxAge", 100);
        // Writes the finished session and the valid beans to Redis under the keys BatchImporter
        // derives from the session id.
        executor.validate(new ByteArrayInputStream(personXlsx()), session, params);
        ImportSession stored = RedisUtil.get(BatchImporter.getSessionKey("importer-t100"), ImportSession.class);
        assertTrue(stored.doneValidate);
        // Parse failures are listed before business failures. Row numbers count the header as row
        // 1, so 李四 is row 3 and the nameless person is row 4, column 1.
        assertEquals(List.of("人员 第4行第1列（*姓名）：*姓名 没有值", "人员 第3行：年龄超过100"),
                CollUtil.map(stored.failRows, ReadResult.FailRow::getErrorMsg));
        List<Person> data = (List<Person>) RedisUtil.get(BatchImporter.getDataKey("importer-t100"));
        assertEquals(List.of(new Person().setName("张三").setAge(20)), data);

        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        executor.exportErrorExcel(errors, stored.failRows, stored, params);
        try (TableExcel excel = new TableExcel(new ByteArrayInputStream(errors.toByteArray()))) {
            // The error workbook puts status and reason columns before the data columns, so the
            // missing name is reported at column 3 there. Its cell reads back empty and its
            // numbers read back as Long.
            assertEquals(List.of(List.of("导入状态", "失败原因", "*姓名", "年龄"),
                    List.of("失败", "第3列，*姓名 没有值", "", 30L), List.of("失败", "年龄超过100", "李四", 150L)),
                    excel.readAll());
        }

        // save hands the exact list to the hook and then stores the session again with doneSave
        // set.
        executor.save(data, session, params);
        assertSame(data, executor.saved);
        assertTrue(RedisUtil.get(BatchImporter.getSessionKey("importer-t100"), ImportSession.class).isDoneSave());
    }
}
