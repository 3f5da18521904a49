/*
 * Models a directed graph as an insertion-ordered node set plus a MapTable whose cell (source,
 * target) is true when that edge exists. getCircuit finds a cycle by depth-first search from each
 * node in turn and returns it as a Circuit, a Graph subtype in which each node has one outgoing
 * edge. getDependOrder first requires that no cycle exists, then lists every path from the entry
 * nodes to a leaf and groups nodes by position along those paths, keeping each node only at its
 * deepest position; getDependOrderMap turns that layering into node-to-depth numbers.
 */
package live.sidian.corelib.basic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * 拓扑图工具类
 * <p>用于处理依赖图(有向无环图）、符号推导求值（符号影响顺序）。</p>
 */
public class GraphUtil {

    public static class Graph<T>{
        MapTable<T,T,Boolean> table = new MapTable<>();
        /**
         * Every neighbour scan below iterates this set, so its insertion order decides which node
         * is found first in getEntryNodes, getNext and getCircuit.
         */
        Set<T> nodes = new LinkedHashSet<>();
        public void addNode(T node){
            nodes.add(node);
        }

        /**
         * Both endpoints join the node set, so callers need not add them first; a repeated edge
         * overwrites the same cell, and a self-edge (source equals target) is accepted.
         */
        public void addEdge(T source, T target){
            Assert.isTrue(source != null && target != null, "节点不能为null", IllegalArgumentException.class);
            nodes.add(source);
            nodes.add(target);
            table.set(source, target, true);
        }
        public boolean haveEdge(T source, T target){
           return Boolean.TRUE.equals(table.get(source, target));
        }
        public boolean isEmpty(){
            return CollUtil.isEmpty(nodes);
        }
        public Set<T> getNodes(){
            return nodes;
        }

        /**
         * 获得所有不被指向的节点
         * @return 所有不被指向的节点
         */
        public Set<T> getNoPointedNodes(){
            Set<T> pointedNodes = getPointedNodes();
            Collection<T> extra = CollUtil.diff(nodes, pointedNodes).getExtra();
            return new HashSet<>(extra);
        }

        /**
         * 获得所有被指向的节点
         * @return 所有被指向的节点
         */
        public Set<T> getPointedNodes(){
            // Checks every ordered node pair; for nodes A, B, C with edges A→B and B→C the result
            // is {B, C}.
            final Set<T> result = new HashSet<>();
            for ( T row : nodes ){
                for ( T column: nodes){
                    if ( haveEdge(row, column) ) {
                        result.add(column);
                    }
                }
            }
            return result;
        }

        /**
         * 获得该节点指向的所有节点
         * @param node 节点
         * @return 该节点指向的节点
         */
        public Set<T> getPointedNodes(T node){
            List<T> list = CollUtil.filter2(nodes, (n) -> haveEdge(node, n) );
            return new HashSet<>(list);
        }

        /**
         * 获得所有入口节点，入口节点即不被指向的节点，若不存在不被指向的节点，则取任意一个节点作为入口节点
         * @return 入口节点
         */
        public Set<T> getEntryNodes(){
            // A finite graph in which every node has an incoming edge must contain a cycle, so the
            // fallback to the first inserted node only applies to cyclic graphs.
            if ( this.isEmpty())return new HashSet<>();
            Set<T> nodes = this.getNoPointedNodes();
            if ( CollUtil.isEmpty(nodes)){
                nodes = CollUtil.newHashSet(CollUtil.getFirst(this.getNodes()));
            }
            return nodes;
        }

        public Circuit<T> getCircuit(){
            return GraphUtil.getCircuit(this);
        }

        public Map<T, Integer> getDependOrderMap(){
            return GraphUtil.getDependOrderMap(this);
        }


    }

    /**
     * 闭回路的数据结构
     * @param <T> 数据类型
     */
    public static class Circuit<T> extends Graph<T>{
        private Circuit(){}

        /**
         * Within a circuit built by doGetCircuit each node has exactly one outgoing edge, so the
         * first match is the only one.
         */
        public T getNext(T node){
            return CollUtil.findOne(nodes, (t) -> haveEdge(node, t));
        }

        public List<T> getPath(T node){
            List<T> result = new ArrayList<>();
            T startNode = (node == null ? CollUtil.getFirst(nodes): node);
            for (T curNode = startNode; curNode !=null; ){
                result.add(curNode);
                T nextNode = getNext(curNode);
                // Equality comparison ends the walk once it is back at the start. For A→B→C→A the
                // path is [A,B,C,A].
                curNode = !Objects.equals(nextNode, startNode) ? nextNode: null;
            }
            result.add(startNode);
            return result;
        }
        public List<T> getPath(){
            return getPath(null);
        }
    }

    /**
     * 构建图
     * @param <K> 结点键key
     * @param <T> 结点数据
     * @return 构建的图
     */
    public static <T, K> Graph<K> buildGraph(
            Collection<T> list,
            Function<T, K> keyGetter,
            Function<T, List<K>> pKeysGetter
    ){
        // Edges run from parent key to child key, and a parent key that is not the key of any item
        // in list is dropped. For example, item b with parent keys [a, x], where only a is an
        // item, yields the edge a→b only.
        Graph<K> graph = new Graph<>();
        Map<K, T> keyMap = CollUtil.toMap(list, keyGetter);
        for ( T item: list ) {
            List<K> pKeys = pKeysGetter.apply(item);
            for ( K pKey : pKeys ){
                T parent = keyMap.get(pKey);
                if ( parent == null ) continue;

                graph.addEdge(pKey, keyGetter.apply(item));
            }
            // Added after the edges so items without any known parent still appear as nodes.
            graph.addNode(keyGetter.apply(item));
        }
        return graph;
    }

    /**
     * 获得图中找到的第一个环路
     * <p>从各节点出发进行深度优先遍历，入口节点到达不了的环路也能找到。</p>
     * @param graph 图
     * @return 环路，或为 null
     */
    public static<T> Circuit<T> getCircuit(final Graph<T> graph){
        // Starts are tried in insertion order and the first cycle met is returned, so which cycle
        // comes back depends on that order.
        if ( graph == null || graph.isEmpty() ) return null;

        // 对每个节点，检测该节点发起的环路
        for ( T node: graph.getNodes() ){
            List<T> path = new LinkedList<>();
            Circuit<T> result = doGetCircuit( node, path, graph );
            if ( result != null ) return result;
        }

        return null;
    }

    /**
     * 获得指定节点发起的环路
     * @param node 节点
     * @param path 环路路径
     * @param graph 图
     * @param <T> 节点数据类型
     * @return 该节点发起的环路，或为 null
     */
    private static<T> Circuit<T> doGetCircuit(T node, List<T> path, final Graph<T> graph){
        // 若在路径中出现过，则说明存在环路
        if ( CollUtil.contains(path, node) ){
            // The cycle is the path from the first occurrence of the repeated node: path [X, A, B,
            // C] arriving again at A gives [A, B, C], closed by the edge C→A. A self-edge on A
            // gives [A] and the closing edge A→A.
            int index = CollUtil.findIndex(path, (n) -> Objects.equals(n, node));
            List<T> targetPath = CollUtil.sub(path, index, path.size());
            Circuit<T> circuit = new Circuit<>();
            // 将环路路径台阶化
            CollUtil.batchTraverse(targetPath, circuit::addEdge);
            // 将尾节点响应到头节点
            circuit.addEdge(CollUtil.getLast(targetPath), CollUtil.getFirst(targetPath));
            return circuit;
        }
        // 遍历子环路
        for (T subNode: graph.getPointedNodes(node)){
            // 不影响上层的path（估计再次是浪费内存，但path拷贝却能大大减少代码复杂度）
            List<T> subPath = new LinkedList<>(path);
            subPath.add(node);
            Circuit<T> result = doGetCircuit(subNode, subPath, graph);
            if ( result != null ) return result;
        }
        return null;
    }

    /**
     * 深度广度遍历算法。
     * <p>
     *     根据结点依赖关系，将所有结点分层，即所谓的分图的深度遍历,并使得每一层之间都是广度遍历的。<br/>
     *     并满足每个节点都先于它的子节点，相同层级节点平齐<br/>
     * </p>
     * @param graph 图
     * @param <T> 结点数据类型
     * @return 所有结点的分层结果
     */
    public static<T> List<Set<T>> getDependOrder(Graph<T> graph){
        Circuit<T> circuit = graph.getCircuit();
        // Branch enumeration follows edges until a node has no targets, so on a cyclic graph it
        // would never end; this check must come first.
        Assert.isTrue(circuit == null, "不支持有环路的图", IllegalArgumentException.class);
        // 深度遍历每个分支
        List<List<T>> branches = getBranches( graph );
        List<Set<T>> result = new ArrayList<>();
        // The number of levels equals the longest branch length; with no branches it falls back to
        // 0 and the result is empty.
        int max = Optional.ofNullable(CollUtil.max(CollUtil.map(branches, List::size), (i)->i))
                .orElse(0);
        // 平齐广度遍历, max
        for ( int i = 0; i < max; i++ ){
            Set<T> level = new HashSet<>();
            for ( List<T> branch : branches){
                // 当前层的所有结点
                T node = CollUtil.get(branch, i);
                if ( node != null ) level.add(node);
            }
            // 出现在当前层的节点在之前的层都要剔除、这保证了层级的溯源性
            for ( int j = 0; j < i; j++ ){
                Set<T> preLevel = result.get(j);
                preLevel.removeAll(level);
            }
            result.add(level);
        }
        return result;
    }

    /**
     * 获得每个节点的深度
     * @param graph 图
     * @return 每个节点的深度
     * @param <T> 节点数据类型
     */
    public static<T> Map<T, Integer> getDependOrderMap(Graph<T> graph){
        // In a cycle-free graph every node is reachable from some entry node and, after the
        // removals in getDependOrder, sits in exactly one level, so each node gets one depth; the
        // example there maps A=0, C=1, B=2.
        Map<T, Integer> result = new HashMap<>();
        List<Set<T>> levels = getDependOrder(graph);
        for ( int i = 0; i < levels.size(); i++){
            Set<T> level = levels.get(i);
            for (T node: level){
                result.put( node, i);
            }
        }
        return result;
    }

    /**
     * 获得所有分枝链路
     * @param graph 图
     * @return 所有分枝链路集合
     */
    private static<T> List<List<T>> getBranches(Graph<T> graph){
        // One branch is produced per distinct path from an entry node to a leaf, so a node shared
        // by several paths is repeated in each of them.
        if ( graph.isEmpty() ) return new LinkedList<>();
        final List<List<T>> result = new LinkedList<>();
        // 遍历所有入口节点
        for ( T node: graph.getEntryNodes() ){
            List<List<T>> branches = getBranches(node, CollUtil.newLinkedList(node), graph);
            result.addAll(branches);
        }
        return result;
    }

    /**
     * 获得指定节点所有分支链路
     * @param node 节点
     * @param branch 分支链路
     * @param <T> 节点数据类型
     * @return 所有分枝路径
     */
    private static<T> List<List<T>> getBranches(T node, List<T> branch, Graph<T> graph){
        // A node without targets ends the branch; otherwise each child gets its own copy of the
        // branch, so A→B and A→C yield [A,B] and [A,C].
        final List<List<T>> result = new LinkedList<>();
        // 取该节点起始的所有分支
        Set<T> pointedNodes = graph.getPointedNodes(node);
        if ( CollUtil.isEmpty(pointedNodes) ){
            result.add(branch);
            return result;
        }
        // 遍历子分支，
        for ( T subNode: pointedNodes ){
            List<T> subBranch = new LinkedList<>(branch);
            subBranch.add(subNode);
            List<List<T>> branches = getBranches(subNode, subBranch, graph);
            result.addAll(branches);
        }
        return result;
    }



}
