package live.sidian.corelib.basic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import live.sidian.corelib.function.ThConsumer;
import lombok.Data;

public class TreeUtil {
    /**
     * 遍历树指令
     *
     * @see TraverseCommand#NONE
     * @see TraverseCommand#STOP
     */
    public enum TraverseCommand {
        /**
         * 什么也不执行
         */
        NONE,
        /**
         * 停止整棵树的遍历
         */
        STOP
    }

    /**
     * 树遍历顺序
     */
    public enum TraverseOrder {
        PREORDER,
        POSTORDER
    }

    /**
     * 树节点
     *
     * @param <T> 节点数据类型
     */
    @Data
    public static class TreeNode<T> {
        T data;
        List<TreeNode<T>> children = new ArrayList<>();

        /**
         * 构建一个节点
         *
         * @param data 数据
         * @return 树节点
         */
        public static <T> TreeNode<T> of(T data) {
            TreeNode<T> node = new TreeNode<>();
            node.setData(data);
            return node;
        }
    }

    /**
     * 遍历一棵树/子树
     *
     * @param node          树根节点
     * @param subNodeGetter 子节点获取方法
     * @param nodeHandler   节点处理方法, 要获取遍历状态时使用
     * @param <T>           节点数据类型
     */
    public static <T> void traverse(T node, Function<T, List<T>> subNodeGetter, Function<T, TraverseCommand> nodeHandler) {
        doTraverse(node, subNodeGetter, nodeHandler);
    }

    /**
     * @return 是否收到 STOP, 收到则整棵树的遍历结束
     */
    private static <T> boolean doTraverse(T node, Function<T, List<T>> subNodeGetter, Function<T, TraverseCommand> nodeHandler) {
        // The handler runs before the children are read, so a handler may change a node's children
        // and the new list is what gets walked.
        TraverseCommand command = nodeHandler.apply(node);
        // STOP ends the whole walk: no further node is visited, siblings and remaining roots included.
        if (TraverseCommand.STOP == command) {
            return true;
        }
        List<T> subNodes = subNodeGetter.apply(node);
        // A null child list counts as a leaf; an empty list does the same.
        if (subNodes == null) {
            return false;
        }
        for (T tNode : subNodes) {
            if (doTraverse(tNode, subNodeGetter, nodeHandler)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 遍历多颗树
     *
     * @param nodes         树根节点列表
     * @param subNodeGetter 子节点获取方法
     * @param nodeHandler   节点处理方法, 要获取遍历状态时使用
     * @param <T>           节点数据类型
     * @see TreeUtil#traverse(Object, Function, Function)
     */
    public static <T> void traverse(List<T> nodes, Function<T, List<T>> subNodeGetter, Function<T, TraverseCommand> nodeHandler) {
        // This overload has no empty check, so a null list throws here, unlike the Consumer and
        // BiConsumer overloads.
        for (T node : nodes) {
            if (doTraverse(node, subNodeGetter, nodeHandler)) {
                return;
            }
        }
    }

    /**
     * 遍历一棵树
     *
     * @param node          树根节点
     * @param subNodeGetter 子节点获取方法
     * @param nodeHandler   节点处理
     * @param <T>           节点数据类型
     */
    public static <T> void traverse(T node, Function<T, List<T>> subNodeGetter, Consumer<T> nodeHandler) {
        // This is a plain pre-order walk with no way to stop early, and recursion depth equals
        // tree depth.
        nodeHandler.accept(node);
        List<T> subNodes = subNodeGetter.apply(node);
        if (subNodes == null) {
            return;
        }
        subNodes.forEach((tNode) -> {
            traverse(tNode, subNodeGetter, nodeHandler);
        });
    }

    /**
     * 遍历多颗树
     *
     * @param nodes         树根节点列表
     * @param subNodeGetter 子节点获取方法
     * @param nodeHandler   节点处理
     * @param <T>           节点数据类型
     * @see TreeUtil#traverse(Object, Function, Consumer)
     */
    public static <T> void traverse(List<T> nodes, Function<T, List<T>> subNodeGetter, Consumer<T> nodeHandler) {
        if (CollUtil.isEmpty(nodes)) {
            return;
        }
        nodes.forEach((node) -> {
            traverse(node, subNodeGetter, nodeHandler);
        });
    }

    /**
     * 遍历树
     *
     * @param parentNode    父节点
     * @param node          树根节点
     * @param subNodeGetter 子节点获取方法
     * @param order         树遍历顺序
     * @param nodeHandler   节点处理
     * @param <T>           节点数据类型
     * @see TraverseOrder
     */
    static <T> void traverse(T parentNode, T node, Function<T, List<T>> subNodeGetter, TraverseOrder order, BiConsumer<T, T> nodeHandler) {
        // A null order counts as PREORDER; only POSTORDER explicitly delays the handler until
        // after the children.
        if (order == null || TraverseOrder.PREORDER == order) { //前序遍历
            nodeHandler.accept(parentNode, node);
        }

        List<T> subNodes = subNodeGetter.apply(node);
        if (subNodes != null) {
            subNodes.forEach((tNode) -> {
                // The current node becomes the parent argument for its children; roots get
                // whatever parentNode was passed, which the public entry points set to null.
                traverse(node, tNode, subNodeGetter, order, nodeHandler);
            });
        }

        if (TraverseOrder.POSTORDER == order) { //后序遍历
            nodeHandler.accept(parentNode, node);
        }
    }

    /**
     * 前序遍历一棵树
     *
     * @param node          树根节点
     * @param subNodeGetter 子节点获取方法
     * @param nodeHandler   节点处理方法
     */
    public static <T> void traverse(T node, Function<T, List<T>> subNodeGetter, BiConsumer<T, T> nodeHandler) {
        // Roots reach the handler with parent null.
        traverse(null, node, subNodeGetter, TraverseOrder.PREORDER, nodeHandler);
    }

    /**
     * 前序遍历多颗树
     *
     * @param nodes         树根节点列表
     * @param subNodeGetter 子节点获取方法
     * @param nodeHandler   节点处理方法
     */
    public static <T> void traverse(List<T> nodes, Function<T, List<T>> subNodeGetter, BiConsumer<T, T> nodeHandler) {
        if (CollUtil.isEmpty(nodes)) {
            return;
        }
        nodes.forEach(node -> {
            traverse(node, subNodeGetter, nodeHandler);
        });
    }

    /**
     * 后序遍历多颗树
     *
     * @param nodes         节点列表, 本身不构成树
     * @param subNodeGetter 子节点获取方法
     * @param nodeHandler   节点处理方法
     */
    public static <T> void postTraverse(List<T> nodes, Function<T, List<T>> subNodeGetter, BiConsumer<T, T> nodeHandler) {
        if (CollUtil.isEmpty(nodes)) {
            return;
        }
        nodes.forEach(node -> {
            traverse(null, node, subNodeGetter, TraverseOrder.POSTORDER, nodeHandler);
        });
    }

    /**
     * 逐层遍历
     *
     * @param parentNode    父节点
     * @param path          当前路径, 即从根节点到parentNode(含)的节点
     * @param nodes         节点列表, 第一个参数parentNode的子节点列表
     * @param subNodeGetter 子节点获取方法
     * @param levelHandler  层级处理方法
     * @param <T>           节点数据类型
     */
    public static <T> void traverseLevel(T parentNode, List<T> path, List<T> nodes, Function<T, List<T>> subNodeGetter, ThConsumer<T, List<T>, List<T>> levelHandler) {
        // The handler gets the whole sibling list of one level at once, before any deeper level of
        // those siblings is visited.
        levelHandler.accept(parentNode, path, nodes);
        for (T node : nodes) {
            List<T> subNodes = subNodeGetter.apply(node);
            // Nodes without children are not recursed into, so the handler is never called with an
            // empty level below the roots.
            if (CollUtil.isNotEmpty(subNodes)) {
                // Each branch gets its own copy of the path, so siblings never see each other's
                // nodes; path never includes the nodes of the current level.
                List<T> subPath = new LinkedList<>(path);
                subPath.add(node);
                traverseLevel(node, subPath, subNodes, subNodeGetter, levelHandler);
            }
        }
    }

    /**
     * 逐层遍历
     *
     * @param nodes         根节点列表
     * @param subNodeGetter 子节点获取方法
     * @param levelHandler  层级处理方法
     * @param <T>           节点数据类型
     */
    public static <T> void traverseLevel(List<T> nodes, Function<T, List<T>> subNodeGetter, ThConsumer<T, List<T>, List<T>> levelHandler) {
        // The top level is passed with a null parent and an empty path.
        traverseLevel(null, new LinkedList<>(), nodes, subNodeGetter, levelHandler);
    }

    /**
     * 树节点过滤
     *
     * @param parentNode    父节点
     * @param node          树根节点
     * @param subNodeGetter 获取子节点方法
     * @param nodeHandler   过滤器
     * @param <T>           节点类型
     * @return 是否需要保留当前节点
     */
    static <T> boolean filter(T parentNode, T node, Function<T, List<T>> subNodeGetter, BiPredicate<T, T> nodeHandler) {
        // A node that fails the test is dropped together with its whole subtree, and its children
        // are never tested.
        boolean test = nodeHandler.test(parentNode, node);
        if (!test) {
            return false;
        }
        List<T> subNodes = subNodeGetter.apply(node);
        if (subNodes == null) {
            return true;
        }

        //递归处理子节点
        Iterator<T> iterator = subNodes.iterator();
        while (iterator.hasNext()) {
            T tNode = iterator.next();
            boolean keep = filter(node, tNode, subNodeGetter, nodeHandler);
            if (!keep) {
                iterator.remove();
            }
        }
        return true;
    }

    /**
     * 树过滤
     *
     * @param nodes         节点集合
     * @param subNodeGetter 获取节点方法
     * @param nodeHandler   过滤器
     * @param <T>           节点类型
     */
    public static <T> void filter(List<T> nodes, Function<T, List<T>> subNodeGetter, BiPredicate<T, T> nodeHandler) {
        if (CollUtil.isEmpty(nodes)) {
            return;
        }
        // The caller's root list is changed in place, so it must be mutable.
        Iterator<T> iterator = nodes.iterator();
        while (iterator.hasNext()) {
            T node = iterator.next();
            boolean keep = filter(null, node, subNodeGetter, nodeHandler);
            if (!keep) {
                iterator.remove();
            }
        }
    }

    /**
     * 按key过滤，过滤出包含keys的树
     *
     * @param keys          key集合
     * @param tree          原始树
     * @param keyGetter     key获取方法
     * @param subNodeGetter 节点获取方法
     * @param subNodeSetter 子节点赋值方法
     */
    public static <T, K> List<T> filter(Set<K> keys, Collection<T> tree, Function<T, K> keyGetter, Function<T, List<T>> subNodeGetter, BiConsumer<T, List<T>> subNodeSetter) {
        //防止过滤时put到原map
        tree = CollUtil.map(tree, n -> (T) JSONUtil.map(n, n.getClass()));
        return doFilter(keys, tree, keyGetter, subNodeGetter, subNodeSetter);
    }

    private static <T, K> List<T> doFilter(Set<K> keys, Collection<T> tree, Function<T, K> keyGetter, Function<T, List<T>> subNodeGetter, BiConsumer<T, List<T>> subNodeSetter) {
        List<T> targetNodes = new ArrayList<>();
        // A null children list counts as a leaf.
        if (tree == null) {
            return targetNodes;
        }
        // A matching node keeps only its matching descendants. A non-matching node is removed and
        // its matching descendants move up into its place. E.g. A(no)->B(yes)->C(no)->D(yes) gives
        // [B->[D]].
        for (T node : tree) {
            K key = keyGetter.apply(node);
            if (keys.contains(key)) {
                targetNodes.add(node);
                subNodeSetter.accept(
                        node,
                        doFilter(keys, subNodeGetter.apply(node), keyGetter, subNodeGetter, subNodeSetter)
                );
            } else {
                List<T> list = doFilter(keys, subNodeGetter.apply(node), keyGetter, subNodeGetter, subNodeSetter);
                targetNodes.addAll(list);
            }
        }
        return targetNodes;
    }

    /**
     * 按key过滤，过滤出包含keys的树, 与 {@link #filter(Set, Collection, Function, Function, BiConsumer)} 不同的是, 本方法会保留匹配节点的所有祖先节点, 只删除不包含匹配节点的分支
     *
     * @param keys          key集合
     * @param tree          原始树
     * @param keyGetter     key获取方法
     * @param subNodeGetter 节点获取方法
     * @param subNodeSetter 子节点赋值方法
     */
    public static <T, K> List<T> filter2(Set<K> keys, Collection<T> tree, Function<T, K> keyGetter, Function<T, List<T>> subNodeGetter, BiConsumer<T, List<T>> subNodeSetter) {
        //防止过滤时put到原map
        tree = CollUtil.map(tree, n -> (T) JSONUtil.map(n, n.getClass()));
        return doFilter2(keys, tree, keyGetter, subNodeGetter, subNodeSetter);
    }

    private static <T, K> List<T> doFilter2(Set<K> keys, Collection<T> tree, Function<T, K> keyGetter, Function<T, List<T>> subNodeGetter, BiConsumer<T, List<T>> subNodeSetter) {
        List<T> targetNodes = new ArrayList<>();
        // A null children list counts as a leaf.
        if (tree == null) {
            return targetNodes;
        }
        for (T node : tree) {
            //检查当前根节点树是否有匹配的key, 以检查该节点是否需要删除
            boolean contain = TreeUtil.findOne(
                    CollUtil.newArrayList(node),
                    subNodeGetter,
                    (n) -> keys.contains(keyGetter.apply(n))
            ) != null;
            if (!contain) continue;

            //不要删除当前节点
            targetNodes.add(node);

            //递归目标节点的子节点
            List<T> list = doFilter2(keys, subNodeGetter.apply(node), keyGetter, subNodeGetter, subNodeSetter);
            //无论子节点集合list是否为空，都做重新赋值, 如果为空说明当前节点需要重新修改(例如去掉多余的children属性)
            subNodeSetter.accept(
                    node,
                    list
            );
        }
        return targetNodes;
    }

    /**
     * 列表转树
     *
     * @param list             原数据
     * @param rootPredicate    判断是否为根节点
     * @param keyGetter        获取key
     * @param parentKeyGetter  获取父key
     * @param childrenGetter   获取子节点
     * @param <T>              数据类型
     * @param <K>              key类型
     * @return 树
     */
    public static <T, K> List<T> toTree(Collection<T> list, Predicate<T> rootPredicate, Function<T, K> keyGetter, Function<T, K> parentKeyGetter, Function<T, List<T>> childrenGetter) {
        // toMap throws IllegalStateException on duplicate keys, and a null key or item fails as
        // well.
        Map<K, T> keyMap = list.stream().collect(Collectors.toMap(keyGetter, Function.identity()));
        list.forEach((item) -> {
            // An item whose parent key is missing from the list is simply not attached. Whether it
            // shows up in the result depends only on rootPredicate.
            T parent = keyMap.get(parentKeyGetter.apply(item));
            if (parent == null) {
                return;
            }
            // childrenGetter must return a mutable, non-null list stored on the parent, because
            // items are appended to it directly.
            List<T> children = childrenGetter.apply(parent);
            children.add(item);
        });

        // Roots keep the input order, and children are appended in the same order.
        return list.stream().filter(rootPredicate).collect(Collectors.toList());
    }

    /**
     * 列表转树
     *
     * @param list            原数据
     * @param keyGetter       获取key
     * @param parentKeyGetter 获取父key
     * @param childrenGetter  获取子节点
     * @param <T>             数据类型
     * @param <K>             key类型
     */
    public static <T, K> List<T> toTree(Collection<T> list, Function<T, K> keyGetter, Function<T, K> parentKeyGetter, Function<T, List<T>> childrenGetter) {
        List<T> tree = new ArrayList<>();
        Map<K, T> keyMap = list.stream().collect(Collectors.toMap(keyGetter, Function.identity()));
        list.forEach((item) -> {
            T parent = keyMap.get(parentKeyGetter.apply(item));
            // Any item with no parent in the list becomes a root, including items whose parent key
            // is not null but is absent.
            if (parent == null) {
                tree.add(item);
                return;
            }
            List<T> children = childrenGetter.apply(parent);
            children.add(item);
        });

        return tree;
    }

    /**
     * 列表转新的树格式
     *
     * @param data        原数据
     * @param getChildren 获取子节点
     * @param <T>         数据类型
     * @return 树格式
     */
    public static <T> List<TreeNode<T>> toTree(final List<T> data, Function<T, List<T>> getChildren) {
        if (CollUtil.isEmpty(data)) { //为空
            return new ArrayList<>();
        }
        // Output roots are in the same order as data; the input objects are wrapped, not copied.
        List<TreeNode<T>> nodes = CollUtil.map(data, TreeNode::of);
        List<TreeNode<T>> willHandledNodes = new ArrayList<>(nodes);
        // This is breadth-first, one level per pass, so deep trees do not recurse. Cyclic children
        // would make it loop forever.
        while (CollUtil.isNotEmpty(willHandledNodes)) {
            final List<TreeNode<T>> nextLevel = new ArrayList<>();
            for (TreeNode<T> node : willHandledNodes) {
                List<T> children = getChildren.apply(node.data);

                if (CollUtil.isEmpty(children)) { //不存在子数组则跳过
                    continue;
                }

                node.children = CollUtil.map(children, TreeNode::of);
                nextLevel.addAll(node.children);
            }
            willHandledNodes = nextLevel;
        }

        return nodes;
    }

    /**
     * 合并tree和list, 将list中元素合并到tree的树中再返回
     *
     * @param list          列表
     * @param tree          树
     * @param uKeyGetter    list中元素的key获取方法
     * @param uSubNodeSetter list中元素的子节点赋值方法
     * @param keyGetter     树中元素的key获取方法
     * @param subNodeGetter 树中元素的子节点获取方法
     * @param subNodeSetter 树中元素的子节点赋值方法
     * @param <T>           树中元素类型
     * @param <U>           列表中元素类型
     * @param <K>           key类型
     * @return list和tree的合并树
     */
    public static <T, U, K> List<U> toTree(Collection<U> list, Collection<T> tree, Function<U, K> uKeyGetter, BiConsumer<U, List<U>> uSubNodeSetter, Function<T, K> keyGetter, Function<T, List<T>> subNodeGetter, BiConsumer<T, List<T>> subNodeSetter) {
        // Tree nodes whose key is missing from list are removed and their matching descendants
        // move up. Each kept node is then replaced by the list element that has the same key.
        List<T> filteredTree = filter(CollUtil.mapToSet(list, uKeyGetter), tree, keyGetter, subNodeGetter, subNodeSetter);
        // If list has duplicate keys, which element is chosen depends on CollUtil.toMap.
        Map<K, U> targetMap = CollUtil.toMap(list, uKeyGetter);
        return map(filteredTree, subNodeGetter, uSubNodeSetter, (node) -> targetMap.get(keyGetter.apply(node)));
    }

    /**
     * 树转列表
     *
     * @param tree          树
     * @param subNodeGetter 子节点获取方法
     * @param <T>           节点类型
     * @return 层级列表
     */
    public static <T> List<T> toList(List<T> tree, Function<T, List<T>> subNodeGetter) {
        List<T> result = new ArrayList<>();
        // The cast picks the Consumer overload. The result is in pre-order: each root comes before
        // its descendants.
        traverse(tree, subNodeGetter, (Consumer<T>) result::add);
        return result;
    }

    /**
     * 树转列表
     *
     * @param rootNode      根节点
     * @param subNodeGetter 子节点获取方法
     * @param <T>           节点类型
     * @return 树拉平结果
     */
    public static <T> List<T> toList(T rootNode, Function<T, List<T>> subNodeGetter) {
        return toList(CollUtil.newArrayList(rootNode), subNodeGetter);
    }

    /**
     * 树查找
     *
     * @param nodes         根节点列表
     * @param subNodeGetter 子节点获取方法
     * @param predicate     过滤器, true即为查询结果
     * @param <T>           节点类型
     * @return 查询结果
     */
    public static <T> List<T> find(List<T> nodes, Function<T, List<T>> subNodeGetter, Predicate<T> predicate) {
        if (CollUtil.isEmpty(nodes)) {
            return new ArrayList<>();
        }
        List<T> result = new ArrayList<>();
        traverse(nodes, subNodeGetter, tNode -> {
            if (predicate.test(tNode)) {
                result.add(tNode);
            }
        });
        return result;
    }

    /**
     * 树查找
     *
     * @param nodes         根节点列表
     * @param subNodeGetter 子节点获取方法
     * @param predicate     过滤器, true即为查询结果
     * @param <T>           节点类型
     * @return 查询结果, Pair左边为节点, Pair右边为路径, 该路径包含node本身
     */
    public static <T> List<Pair<T, List<T>>> find(List<T> nodes, Function<T, List<T>> subNodeGetter, BiPredicate<T, List<T>> predicate) {
        if (CollUtil.isEmpty(nodes)) {
            return new ArrayList<>();
        }
        List<Pair<T, List<T>>> result = new ArrayList<>();
        // Matches are collected level by level, not in pre-order. The path passed to predicate
        // excludes the node, and the stored path appends it.
        traverseLevel(nodes, subNodeGetter, (pNode, path, level) -> {
            for (T node : level) {
                if (predicate.test(node, path)) {
                    List<T> nodePath = new ArrayList<>(path);
                    nodePath.add(node);
                    result.add(Pair.of(node, nodePath));
                }
            }
        });
        return result;
    }

    /**
     * 树查找，只找出第一个满足条件的节点，会按前序遍历搜索
     *
     * @param nodes         根节点列表
     * @param subNodeGetter 子节点获取方法
     * @param predicate     过滤器, true即为查询结果
     * @param <T>           节点类型
     */
    public static <T> T findOne(List<T> nodes, Function<T, List<T>> subNodeGetter, Predicate<T> predicate) {
        // This collects every match before taking the first one, so the whole tree is always
        // walked.
        List<T> list = find(nodes, subNodeGetter, predicate);
        return list.size() >= 1 ? list.get(0) : null;
    }

    /**
     * 树查找
     *
     * @param nodes         根节点列表
     * @param subNodeGetter 子节点获取方法
     * @param predicate     过滤器, true即为查询结果
     * @param <T>           节点类型
     * @return 查询结果, Pair左边为节点, Pair右边为路径, 该路径包含node本身
     */
    public static <T> Pair<T, List<T>> findOne(List<T> nodes, Function<T, List<T>> subNodeGetter, BiPredicate<T, List<T>> predicate) {
        List<Pair<T, List<T>>> list = find(nodes, subNodeGetter, predicate);
        // With the level order above, this returns the shallowest match that is found first, not
        // the pre-order first.
        return CollUtil.get(list, 0);
    }

    /**
     * 树映射
     *
     * @param nodes         源根节点列表
     * @param subNodeGetter 源子节点获取方法
     * @param subNodeSetter 目标子节点赋值方法
     * @param mapper        节点映射转换方法
     * @param <T>           源节点类型
     * @param <U>           目标节点类型
     * @return 树映射转换结果 两颗树结构完全一致
     */
    public static <T, U> List<U> map(List<T> nodes, Function<T, List<T>> subNodeGetter, BiConsumer<U, List<U>> subNodeSetter, Function<T, U> mapper) {
        if (CollUtil.isEmpty(nodes)) {
            return new ArrayList<>();
        }
        return CollUtil.map(nodes, (node) -> map(node, subNodeGetter, subNodeSetter, mapper));
    }

    private static <T, U> U map(T node, Function<T, List<T>> subNodeGetter, BiConsumer<U, List<U>> subNodeSetter, Function<T, U> mapper) {
        U targetNode = mapper.apply(node);
        List<T> subNodes = subNodeGetter.apply(node);
        // When children are null, the setter is never called, so the target node keeps whatever
        // children the mapper gave it.
        if (subNodes != null) {
            List<U> targetSubNodes = CollUtil.map(subNodes, (subNode) -> map(subNode, subNodeGetter, subNodeSetter, mapper));
            subNodeSetter.accept(targetNode, targetSubNodes);
        }
        return targetNode;
    }

}
