/*
 * Exercises TreeUtil on forests of N nodes whose children come from a getter, and in some calls
 * are written back through a setter. tree() builds a fresh A[B[B1,B2],C[C1]] on each call because
 * filter and toTree change the lists they are given. s() prints a forest back in that bracket form
 * and k() joins keys, so each assertion compares a single string.
 */
package live.sidian.corelib.basic;

import live.sidian.corelib.basic.TreeUtil.TraverseCommand;
import live.sidian.corelib.basic.TreeUtil.TreeNode;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.junit.jupiter.api.Test;

import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.*;

class TreeUtilTest {
    @Data @NoArgsConstructor @AllArgsConstructor
    public static class N {
        String k;
        String p;
        List<N> c;
    }

    /** 叶子的 children 为 null */
    static N n(String k, N... c) {
        return new N(k, null, c.length == 0 ? null : new ArrayList<>(List.of(c)));
    }

    /** A[B[B1,B2],C[C1]] */
    static List<N> tree() {
        return new ArrayList<>(List.of(n("A", n("B", n("B1"), n("B2")), n("C", n("C1")))));
    }

    static String k(List<N> l) {
        return String.join(",", CollUtil.map(l, N::getK));
    }

    static String s(List<N> l) {
        return l.stream().map(n -> n.k + (CollUtil.isEmpty(n.c) ? "" : "[" + s(n.c) + "]")).collect(Collectors.joining(","));
    }

    @Test
    void traverse() {
        List<String> out = new ArrayList<>();
        TreeUtil.traverse(tree(), N::getC, (Consumer<N>) n -> out.add(n.k));
        // Post-order passes (parent, node) with children before their parents, and the root's null
        // parent is printed as "-", giving BB1, BB2, AB, CC1, AC, -A.
        TreeUtil.postTraverse(tree(), N::getC, (p, n) -> out.add((p == null ? "-" : p.k) + n.k));
        // Each callback gets one sibling group together with its ancestor path: the root level has
        // an empty path, B and C share [A], and B1,B2 and C1 arrive as separate groups with paths
        // of size 2.
        TreeUtil.traverseLevel(tree(), N::getC, (p, path, level) -> out.add(path.size() + s(level)));
        assertThat(out).containsExactly("A", "B", "B1", "B2", "C", "C1", "BB1", "BB2", "AB", "CC1", "AC", "-A",
                "0A[B[B1,B2],C[C1]]", "1B[B1,B2],C[C1]", "2B1,B2", "2C1");
    }

    @Test
    void traverseStopEndsWholeWalk() {
        List<String> out = new ArrayList<>();
        // ArrayList.add always returns true, so only the key decides; STOP at B ends the whole
        // walk and leaves B1, B2, C and C1 unvisited.
        TreeUtil.traverse(tree().get(0), N::getC, n -> out.add(n.k) && n.k.equals("B") ? TraverseCommand.STOP : TraverseCommand.NONE);
        assertThat(out).containsExactly("A", "B");
        out.clear();
        List<N> roots = tree();
        roots.add(n("D"));
        TreeUtil.traverse(roots, N::getC, n -> out.add(n.k) && n.k.equals("B1") ? TraverseCommand.STOP : TraverseCommand.NONE);
        assertThat(out).containsExactly("A", "B", "B1");
    }

    @Test
    void filter() {
        List<N> t = tree();
        TreeUtil.filter(t, N::getC, (p, n) -> !n.k.equals("B"));
        assertThat(s(t)).isEqualTo("A[C[C1]]");
        // 叶子的 children 为 null
        assertThat(s(TreeUtil.filter(Set.of("A", "B1", "C1"), tree(), N::getK, N::getC, N::setC))).isEqualTo("A[B1,C1]");
        assertThat(s(TreeUtil.filter2(Set.of("B1"), tree(), N::getK, N::getC, N::setC))).isEqualTo("A[B[B1]]");
    }

    @Test
    void listAndTree() {
        List<N> flat = List.of(new N("B", "A", new ArrayList<>()), new N("A", null, new ArrayList<>()),
                new N("C", "A", new ArrayList<>()), new N("X", "none", new ArrayList<>()));
        // Roots are the nodes without a parent key, so X, whose parent "none" matches no node, is
        // left out.
        assertThat(s(TreeUtil.toTree(flat, n -> n.p == null, N::getK, N::getP, N::getC))).isEqualTo("A[B,C]");
        // The first build added children into the nodes' own lists, so those lists are emptied
        // before the second build.
        flat.forEach(n -> n.c.clear());
        // Without a root predicate, the orphan X becomes a root of its own.
        List<N> t = TreeUtil.toTree(flat, N::getK, N::getP, N::getC);
        assertThat(s(t)).isEqualTo("A[B,C],X");
        assertThat(k(TreeUtil.toList(t, N::getC))).isEqualTo("A,B,C,X");
        List<TreeNode<N>> nodes = TreeUtil.toTree(tree(), N::getC);
        assertThat(nodes.get(0).getChildren().get(1).getChildren().get(0).getData().k).isEqualTo("C1");
    }

    @Test
    void find() {
        assertThat(CollUtil.map(TreeUtil.find(tree(), N::getC, n -> n.k.endsWith("1")), N::getK)).containsExactly("B1", "C1");
        assertThat(TreeUtil.findOne(tree(), N::getC, n -> n.k.startsWith("C")).k).isEqualTo("C");
        // The predicate sees only the ancestors, so a size of 2 matches the depth-two leaves,
        // while each returned path ends with the node itself, e.g. A,B,B1.
        List<Pair<N, List<N>>> found = TreeUtil.find(tree(), N::getC, (n, path) -> path.size() == 2);
        assertThat(CollUtil.map(found, p -> k(p.getRight()))).containsExactly("A,B,B1", "A,B,B2", "A,C,C1");
        Pair<N, List<N>> one = TreeUtil.findOne(tree(), N::getC, (n, path) -> n.k.equals("C"));
        assertThat(k(one.getRight())).isEqualTo("A,C");
    }

    @Test
    void map() {
        List<N> mapped = TreeUtil.map(tree(), N::getC, N::setC, n -> new N(n.k.toLowerCase(), null, null));
        assertThat(s(mapped)).isEqualTo("a[b[b1,b2],c[c1]]");
    }
}
