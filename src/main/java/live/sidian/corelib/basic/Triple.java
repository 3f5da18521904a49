/*
 * Mutable three-value holder; Triple.of(left, middle, right) builds one, and equality and hashing
 * cover all three values.
 */
package live.sidian.corelib.basic;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 三元组
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class Triple<L, M, R> {
    private L left;
    private M middle;
    private R right;
}
