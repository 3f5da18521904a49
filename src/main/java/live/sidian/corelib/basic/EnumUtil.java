package live.sidian.corelib.basic;

import cn.hutool.core.util.ReflectUtil;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;

/**
 * Java枚举工具类，扩展hutool工具类
 */
public class EnumUtil extends cn.hutool.core.util.EnumUtil{

    /**
     * 配合{@link EnumUtil#get(Class, Object)}使用的规范，枚举统一实现方法
     * <pre class="code">
     *     getValue(): 枚举的值，可用于数据库存储（必须），由{@code get(Class, Object)}用{@code equal} 来匹配
     *     getLabel(): 枚举的标签，可用于表单下拉框显示（必须）
     * </pre>
     * @param <V> 枚举值的数据类型
     */
    public interface BaseEnum<V>{
        V getValue();
        String getLabel();
    }

    /**
     * 通过值获得枚举，项目中的枚举统一实现 {@link BaseEnum} 接口，即可使用
     * @param tClass 枚举类型
     * @param value 枚举值
     * @return 枚举，或为{@code null}
     */
    public static <V, E extends BaseEnum<V>> E get(Class<E> tClass, V value){
        // Looks up the enum's static values() reflectively, because the generic bound gives no
        // compile-time access to values().
        Method method = ReflectUtil.getMethod(tClass, "values");
        E[] list = ReflectUtil.invokeStatic(method);
        for ( E e : list ){
            // Objects.equals lets a null value match a constant whose getValue() is null. When
            // values repeat, the first constant in declaration order wins.
            if ( Objects.equals(e.getValue(), value) ){
                return e;
            }
        }
        // Returns null when nothing matches, and callers must expect that.
        return null;
    }
    public static <V, E extends BaseEnum<V>> String getLabel(Class<E> tClass, V value){
        // Yields null both when no constant matches and when the matching constant's label is
        // null.
        return Optional.ofNullable(get(tClass, value)).map(BaseEnum::getLabel).orElse(null);
    }
}
