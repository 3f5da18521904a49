/*
 * Unit tests for MapTable building and filtering, ConsoleTable output from annotated fields, lazy
 * Optional chaining, enum lookup by value, nested ProgressBar arithmetic and StopWatch results.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.convert.Convert;
import live.sidian.corelib.basic.ConsoleTable.Col;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import static org.assertj.core.api.Assertions.*;

/**
 * MapTable, ConsoleTable, Optionals, EnumUtil, ProgressBar, StopWatch
 */
class BasicMiscTest {
    @Test
    void mapTable() {
        // The first row is the header with an empty corner cell; "2" is converted to Integer 2, r2
        // has only c1, and r3 has no cells and is expected to be absent, since getLastRowKey
        // returns r2.
        MapTable<String, String, Integer> t = MapTable.of(List.of(List.of("", "c1", "c2"), List.of("r1", 1, "2"), List.of("r2", "3"), List.of("r3")),
                String.class, String.class, Integer.class);
        assertThat(t.get("r1", "c2")).isEqualTo(2);
        assertThat(t.getRow("r2")).isEqualTo(Map.of("c1", 3));
        assertThat(t.getLastRowKey()).isEqualTo("r2");
        // The cells above 1 are r1/c2 = 2 and r2/c1 = 3.
        assertThat(t.filterCell((r, c, v) -> v > 1).size()).isEqualTo(2);
        // toDBC turns full-width characters into half-width so the printed table can be matched;
        // the empty c2 cell of r2 prints as blank.
        assertThat(Convert.toDBC(t.console().toString())).containsSubsequence("c1", "c2", "r1", "1", "2", "r2", "3  |    |");
        assertThat(t.filterRow((r, row) -> row.size() == 1).getLastRowKey()).isEqualTo("r2");
        t.filterRow2((r, row) -> r.equals("r1"));
        assertThat(t.size()).isEqualTo(2);
        // A header with no data rows is rejected.
        assertThatThrownBy(() -> MapTable.of(List.of(List.of("", "c")), String.class, String.class, Integer.class))
                .isInstanceOf(IllegalArgumentException.class);
    }

    static class Bean {
        @Col(name = "名称", order = 2)
        String name = "n1";
        @Col(order = 1, type = "date")
        Date day = DateUtil.parseDate("2024-01-02");
        String hidden = "h";
    }

    @Test
    void consoleTable() {
        String out = Convert.toDBC(ConsoleTable.of(Bean.class, new Bean()).toString());
        // order puts day before 名称, and the field without @Col is not printed.
        assertThat(out).containsSubsequence("day", "名称", "2024-01-02", "n1").doesNotContain("h");
    }

    @Test
    void optionals() {
        // Fails the test if or ever calls the third supplier, proving it stops at the first
        // non-empty result.
        Supplier<Optional<Integer>> boom = () -> { throw new AssertionError("not lazy"); };
        assertThat(Optionals.or(Optional::empty, () -> Optional.of(2), boom)).contains(2);
        // 1 fails the predicate, so the next supplier's 3 is returned.
        assertThat(Optionals.or(i -> i > 1, () -> Optional.of(1), () -> Optional.of(3))).contains(3);
        // A null value is skipped like an empty Optional.
        assertThat(Optionals.or2(() -> null, () -> "x")).contains("x");
        assertThat(Optionals.or2(s -> s.length() > 1, () -> "a", () -> "bb")).contains("bb");
        assertThat(Optionals.orElse(null, "e")).isEqualTo("e");
    }

    @Getter
    @AllArgsConstructor
    enum Color implements EnumUtil.BaseEnum<Integer> {
        RED(1, "红"), BLUE(2, "蓝");
        final Integer value;
        final String label;
    }

    @Test
    void enumLookup() {
        assertThat(EnumUtil.get(Color.class, 2)).isEqualTo(Color.BLUE);
        // An unknown value gives null rather than an exception.
        assertThat(EnumUtil.get(Color.class, 9)).isNull();
        assertThat(EnumUtil.getLabel(Color.class, 1)).isEqualTo("红");
    }

    @Test
    void progressBar() {
        // Expected values: 25 after one of four steps, then 37.5 = 25 + 25 / 2 after a nested
        // halving, and 50 after leaving the nested level.
        ProgressBar bar = ProgressBar.start().divide(4).step();
        assertThat(bar.divide(2).step().getVal()).isEqualTo(37.5);
        assertThat(bar.out().getIntVal()).isEqualTo(50);
        assertThat(bar.divide(3, 1, 2, 1).step().getVal()).isEqualTo(56.25);
        assertThat(bar.stepTo(9).getVal()).isEqualTo(75);
        assertThat(bar.out().out().getVal()).isEqualTo(100);
        // Dividing into zero parts leaves the start value 10.
        assertThat(ProgressBar.start(10).divide(0).getVal()).isEqualTo(10);
        // divide(2, 1) is rejected, and step before any divide fails with IllegalStateException.
        assertThatThrownBy(() -> ProgressBar.start().divide(2, 1)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> ProgressBar.start().step()).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void stopWatch() {
        assertThat(StopWatch.watch("t", () -> 42)).isEqualTo(42);
        assertThatThrownBy(() -> StopWatch.watch("r", (Runnable) () -> { throw new IllegalStateException(); }))
                .isInstanceOf(IllegalStateException.class);
        StopWatch w = new StopWatch();
        w.start("task1");
        w.stop();
        // A single task takes 100% of the total time.
        assertThat(w.prettyPrint()).contains("100%  task1");
    }
}
