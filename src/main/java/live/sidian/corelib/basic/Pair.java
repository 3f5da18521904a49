/*
 * Mutable two-value holder; Pair.of(left, right) builds one, and equality compares both values.
 */
package live.sidian.corelib.basic;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 二元组
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class Pair<L, R> {
    private L left;
    private R right;
}
