/*
 * Checks GraphUtil's directed graph: building it from items with parent keys, edge and entry-node
 * queries, finding cycles, and layering nodes by dependency depth.
 */
package live.sidian.corelib.basic;

import live.sidian.corelib.basic.GraphUtil.Graph;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.*;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class GraphUtilTest {
    /** 每项: 键, 父键... ; A->B, A->C, B->C, D 孤立, Z 不存在 */
    static Graph<String> graph() {
        List<List<String>> items = List.of(List.of("A"), List.of("B", "A"), List.of("C", "A", "B", "Z"), List.of("D"));
        return GraphUtil.buildGraph(items, l -> l.get(0), l -> l.subList(1, l.size()));
    }

    @Test
    void buildGraph() {
        Graph<String> g = graph();
        // Z appears only as a parent, so it is not a node, and node order follows the items.
        assertThat(g.getNodes()).containsExactly("A", "B", "C", "D");
        assertThat(g.haveEdge("A", "B") && g.haveEdge("B", "C") && !g.haveEdge("B", "A")).isTrue();
        assertThat(g.getPointedNodes("A")).containsExactlyInAnyOrder("B", "C");
        // Entry nodes are those with no incoming edge.
        assertThat(g.getEntryNodes()).containsExactlyInAnyOrder("A", "D");
        assertThat(g.getCircuit()).isNull();
        assertThatThrownBy(() -> g.addEdge("A", null)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void circuit() {
        Graph<String> g = graph();
        g.addEdge("C", "B");
        g.addEdge("C", "X");
        // The added edge C->B closes the cycle B->C->B, and the path starts and ends at the
        // requested node.
        assertThat(GraphUtil.getCircuit(g).getPath("B")).containsExactly("B", "C", "B");
        Graph<Integer> g2 = new Graph<>();
        // Integer.valueOf caches only -128 to 127, so 1000 built twice gives two distinct objects.
        // The timeout fails the test instead of hanging if the start is matched by identity and
        // never found.
        g2.addEdge(Integer.valueOf(1000), Integer.valueOf(2000));
        g2.addEdge(Integer.valueOf(2000), Integer.valueOf(1000));
        // 相等但非同一对象的起点
        List<Integer> path = assertTimeoutPreemptively(Duration.ofSeconds(2), () -> g2.getCircuit().getPath(Integer.valueOf(1000)));
        assertThat(path).containsExactly(1000, 2000, 1000);
        // a cycle that no entry node reaches
        Graph<String> g3 = new Graph<>();
        g3.addNode("D");
        g3.addEdge("X", "Y");
        g3.addEdge("Y", "X");
        // The cycle is still found even though it is not reachable from D.
        assertThat(g3.getCircuit().getPath("X")).containsExactly("X", "Y", "X");
    }

    @Test
    void dependOrder() {
        Graph<String> g = graph();
        // A and D have no parents and form layer 0; B depends on A (layer 1), and C depends on A
        // and B, so it sits one past B (layer 2).
        assertThat(GraphUtil.getDependOrder(g)).containsExactly(Set.of("A", "D"), Set.of("B"), Set.of("C"));
        assertThat(g.getDependOrderMap()).isEqualTo(Map.of("A", 0, "D", 0, "B", 1, "C", 2));
        g.addEdge("C", "B");
        // With a cycle no layering exists, so an IllegalArgumentException is thrown.
        assertThatThrownBy(() -> GraphUtil.getDependOrder(g)).isInstanceOf(IllegalArgumentException.class);
    }
}
