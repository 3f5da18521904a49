/*
 * Puts two JSON engines side by side: methods inherited from or built on hutool's JSONUtil, and a
 * shared Jackson ObjectMapper, configured once in the static block, behind toBean2, parseJson2,
 * toJsonStr2 and map. The hutool-based parseArray and toBean catch every exception and return an
 * empty list, an empty array or null, while the Jackson-based parse and write calls are handed to
 * TryUtil.castToRuntime. JsonPath queries and updates compile the path string on each call.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.LinkedList;
import java.util.List;

import live.sidian.corelib.basic.json.JsonPath;

public class JSONUtil extends cn.hutool.json.JSONUtil {

    // 配置jackson，兼容hutool工具的json解析
    static ObjectMapper mapper = new ObjectMapper();

    static{
        // 字段不存在时不抛出异常
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // 空对象不抛出异常
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    /**
     * Malformed text and a failed element conversion both end in an empty list, so callers cannot
     * tell them apart from a real empty array.
     */
    public static <T> List<T> parseArray(String jsonStr, Class<T> tClass){
        try {
            return parseArray(jsonStr).toList(tClass);
        }catch (Exception e){
            return new LinkedList<>();
        }
    }

    public static JSONArray parseArray(String jsonStr){
        try {
            return new JSONArray(jsonStr);
        }catch (Exception e){
            return new JSONArray();
        }
    }

    /**
     * 判断字符串是否是Json字符串描述的值，即包含true、false、数字、字符串、Object、Array
     * @param jsonStr json字符串描述
     * @return 是否是json字符串描述的值
     */
    public static boolean isJson(String jsonStr){
        // Checks run from specific to general: the literals true and false, text wrapped in double
        // quotes (its contents are not inspected), numbers such as " 12.5 " after trimming, then
        // object or array syntax via isTypeJSON.
        if ( StrUtil.isBlank(jsonStr) ) return false;
        jsonStr = jsonStr.trim();
        if ( jsonStr.equals("true")||jsonStr.equals("false")) return true;
        if ( StrUtil.isWrap(jsonStr,"\"")) return true;
        if ( NumberUtil.isNumber(jsonStr) ) return true;
        return isTypeJSON(jsonStr);
    }

    public static <T> T toBean(String json, Class<T> beanClass){
        // Blank text and the literal null in any letter case, with surrounding spaces, give null
        // before any parsing.
        if ( StrUtil.isBlank(json) || json.trim().equalsIgnoreCase("null") ) return null;
        try {
            return cn.hutool.json.JSONUtil.toBean(json, beanClass, true);
        }catch (Exception ignore){
            return null;
        }
    }
    public static <T> T toBean(String json, TypeReference<T> typeReference){
        if ( StrUtil.isBlank(json) || json.trim().equalsIgnoreCase("null") ) return null;
        try {
            return toBean(json, typeReference, true);
        }catch (Exception ignore){
            return null;
        }
    }
    public static <T> T toBean2(String json, com.fasterxml.jackson.core.type.TypeReference<T> typeReference){
        if ( StrUtil.isBlank(json) || json.trim().equalsIgnoreCase("null") ) return null;
        try {
            return mapper.readValue(json, typeReference);
        }catch (Exception ignore){
            return null;
        }
    }

    /**
     * Converts by a round trip through Jackson text, so fields map by their JSON names; a null obj
     * gives null text and therefore a null result.
     */
    public static <T> T map(Object obj, Class<T> tClass){
        String str = toJsonStr2(obj);
        return parseJson2(str, tClass);
    }

    public static <T> T map(Object obj, com.fasterxml.jackson.core.type.TypeReference<T> type){
        String str = toJsonStr2(obj);
        return parseJson2(str, type);
    }


    public static<T> T parseJson2(String json, com.fasterxml.jackson.core.type.TypeReference<T> type){
        if ( json == null ) return null;
        return TryUtil.castToRuntime( () -> mapper.readValue(json, type) );
    }
    public static<T> T parseJson2(String json, Class<T> type){
        if ( json == null ) return null;
        return TryUtil.castToRuntime( () -> mapper.readValue(json, type) );
    }
    public static String toJsonStr2(Object obj){
        if ( obj == null ) return null;
        return TryUtil.castToRuntime( () -> mapper.writeValueAsString(obj) );
    }

    /**
     * 重新解析并序列化Json字符串
     * @param jsonStr Json字符串
     * @return 修剪之后的json字符串，空白输入返回空字符串
     */
    public static String trim(String jsonStr){
        // For example { "a" : 1 } comes back as {"a":1}.
        if ( StrUtil.isBlank(jsonStr) ) return "";
        return toJsonStr(parse(jsonStr));
    }

    /**
     * 根据JsonPath查询数据
     * @param jsonStr json字符串
     * @param path jsonPath
     * @return 所有满足的Json，json字符串或jsonPath为空白时返回空列表
     */
    public static List<JsonPath.Value<Object>> readByPath(String jsonStr, String path){
        if ( StrUtil.isBlank(jsonStr) || StrUtil.isBlank(path) ) return new LinkedList<>();
        JsonPath jsonPath = JsonPath.compile(path);
        return jsonPath.read(jsonStr);
    }

    /**
     * Values are converted in place in the list returned by readByPath, and that same list is
     * returned under the narrower element type.
     */
    public static <T> List<JsonPath.Value<T>> readByPath( String jsonStr, String path, Class<T> tClass){
        List<JsonPath.Value<Object>> values = readByPath(jsonStr, path);
        values.forEach((t) -> {
            T converted = ConvertUtil.convert(tClass, t.getValue());
            t.setValue(converted);
        });
        return (List<JsonPath.Value<T>>) (List) values;
    }

    public static String updateByPath( String jsonStr, String path, List<? extends JsonPath.Value<?>> values){
        // Blank text or a blank path returns the input unchanged, without compiling the path.
        if ( StrUtil.isBlank(jsonStr) || StrUtil.isBlank(path) ) return jsonStr;
        JsonPath jsonPath = JsonPath.compile(path);
        return  jsonPath.update(jsonStr,  values);
    }

}
