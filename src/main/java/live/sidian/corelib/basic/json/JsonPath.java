/*
 * Compiles a small path language into tokens and evaluates it against an array or object parsed by
 * fastjson. compile only splits the text into tokens. parse walks the tokens left to right and
 * replaces a list of current matches at each step, so a missing key or a wrong type just drops a
 * match. read returns those matches. update recomputes them on a fresh parse, writes the new
 * values into their parents and serializes the whole tree.
 */
package live.sidian.corelib.basic.json;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;

import live.sidian.corelib.basic.Assert;
import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.ReUtil;
import live.sidian.corelib.basic.StrUtil;

/**
 * 简易的JsonPath实现，支持 $、.标识符、[下标] 和 [*]
 */
public class JsonPath {


  /**
   * $.code .code [0].code
   */

  List<Token> tokens = new ArrayList<>();

  private JsonPath() {

  }

  /**
   * Whitespace is stripped first, so "$. a [ 0 ]" compiles the same as "$.a[0]". Token order, such
   * as the leading $, is only checked by parse.
   */
  public static JsonPath compile(String path) {
    if (StrUtil.isBlank(path)) {
      throw new IllegalArgumentException("错误的path");
    }
    path = path.replaceAll("\\s+", "");
    List<Token> tokens = new ArrayList<>();
    int i = 0;
    while (i < path.length()) {
      char c = path.charAt(i);

      switch (c) {
        case '$':
          tokens.add(new Token("$", TokenType.ROOT));
          i++;
          break;
        case '.':
          tokens.add(new Token(".", TokenType.DOT));
          i++;
          break;
        case '[':
          // For "[12].x" at i=0 the word is "[12]" and i moves to the dot after ']'.
          int index = StrUtil.indexOf(path, ']', i + 1);
          if (index == -1) {
            throw new IllegalArgumentException("未找到对应']'：" + path.substring(i));
          }
          String word = path.substring(i, index + 1);
          String indexStr = StrUtil.removePrefixAndSuffix(word, "[", "]");
          if (!("*".equals(indexStr) || NumberUtil.isInteger(indexStr))) {
            throw new IllegalArgumentException("索引必须是*或数字");
          }
          tokens.add(new Token(word, TokenType.INDEX));
          i = index + 1;
          break;
        default:
          // An identifier takes the longest run of letters, digits and underscores, and it may not
          // start with a digit.
          MatchResult matchResult = ReUtil.indexOf("^[a-zA-Z_][a-zA-Z0-9_]*", path.substring(i));
          if (matchResult == null) {
            throw new IllegalArgumentException("未知的标识符：" + path.substring(i));
          }
          tokens.add(new Token(matchResult.group(), TokenType.IDENTIFY));
          i += matchResult.group().length();
      }
    }
    JsonPath jsonPath = new JsonPath();
    jsonPath.tokens = tokens;
    return jsonPath;
  }

  public List<Value<Object>> read(String jsonStr) {
    Object json = readJsonStr(jsonStr);
    return parse(json);
  }

  /**
   * 一般用来更新一个paths
   */
  public String update(String jsonStr, List<? extends Value<?>> values) {
    if (CollUtil.isEmpty(values)) {
      return jsonStr;
    }
    Object json = readJsonStr(jsonStr);
    // Matches are recomputed on this call's own parse, so their parents belong to the tree
    // serialized below. Each value goes to the match with an equal index list, and values with no
    // such match are skipped.
    List<Value<Object>> oldValues = parse(json);
    for (Value<?> value : values) {
      Value<Object> oldValue = CollUtil.findOne(oldValues, item -> item.index.equals(value.index));
      if (oldValue == null) {
        continue;
      }
      // Writes back into the parent: a Map by key, a List by position.
      if (oldValue.parent instanceof Map) {
        ((Map) oldValue.parent).put(oldValue.fieldName, value.value);
      } else if (oldValue.parent instanceof List) {
        ((List) oldValue.parent).set(Integer.parseInt(oldValue.fieldName), value.value);
      }
      // A match for the bare $ has a null parent, so nothing is written into the tree for it.
      oldValue.value = value.value;
    }
    return JSON.toJSONString(json);
  }

  private List<Value<Object>> parse(Object json) {
    List<Value<Object>> currentList = CollUtil.newArrayList(new Value<>(new ArrayList<>(), json, null, null));
    for (int i = 0; i < tokens.size(); ) {
      // Token 0 must be ROOT, and a ROOT anywhere later reaches the syntax error below.
      if (i == 0) {
        Assert.isTrue(tokens.get(i).type == TokenType.ROOT, "必须以$开头", IllegalArgumentException.class);
        i++;
        continue;
      }
      // A dot step keeps only Map matches that hold a non-null value under the identifier, and it
      // carries the index list over unchanged.
      if (tokens.get(i).type == TokenType.DOT) {
        i++;
        final Token token = tokens.get(i);
        Assert.isTrue(token.type == TokenType.IDENTIFY, ". 后面必须是标识符", IllegalArgumentException.class);
        List<Value<Object>> nextList = new ArrayList<>();
        for (Value<Object> current : currentList) {
          if (current.value instanceof Map) {
            Object nextValue = ((Map<?, ?>) current.value).get(token.word);
            if (nextValue == null) {
              continue;
            }
            nextList.add(new Value<>(current.index, nextValue, current.value, token.word));
          }
        }
        currentList = nextList;
        i++;
        continue;
      }
      if (tokens.get(i).type == TokenType.INDEX) {
        String index = StrUtil.removePrefixAndSuffix(tokens.get(i).word, "[", "]");
        List<Value<Object>> nextList = new ArrayList<>();
        for (Value<Object> current : currentList) {
          if (!(current.value instanceof List)) {
            continue;
          }
          // [*] yields one match per element and appends that element's position to the index
          // list: $.a[*] on {"a":[5,6]} gives indexes [0] and [1] and field names "0" and "1".
          if ("*".equals(index)) {
            nextList.addAll(CollUtil.mapWithIndex((List) current.value, (tIndex, item) -> {
              List<Integer> list = new ArrayList<>(current.index);
              list.add(tIndex);
              return new Value<Object>(list, item, current.value, tIndex + "");
            }, false));
            continue;
          }

          // A fixed subscript leaves the index list unchanged, and a position outside the list
          // makes List.get throw.
          if (NumberUtil.isInteger(index)) {
            nextList.add(new Value<>(current.index, ((List) current.value).get(Integer.parseInt(index)),
                current.value, index));
            continue;
          }
          throw new IllegalArgumentException("不支持的下标：" + index);
        }
        currentList = nextList;
        i++;
        continue;
      }
      throw new IllegalArgumentException("错误的语法：" + tokens.get(i).word);
    }
    return currentList;

  }


  private static Object readJsonStr(String jsonStr) {
    Object json;
    try {
      json = JSON.parse(jsonStr);
    } catch (Exception e) {
      throw new IllegalArgumentException("错误的json");
    }
    // Scalars are rejected, so parse starts from a Map or a List.
    if (!(json instanceof List) && !(json instanceof Map)) {
      throw new IllegalArgumentException("只能处理数组和对象");
    }
    return json;
  }

  enum TokenType {
    ROOT, DOT, INDEX, IDENTIFY
  }

  public static class Value<T> {
    /**
     * Gains an entry only at [*] steps, so it is empty for paths without [*]. update pairs values
     * with matches by this list.
     */
    List<Integer> index;
    T value;
    /**
     * The Map or List that holds value, or null for the root match. fieldName is the key, or for a
     * List the element position as a string.
     */
    T parent;
    String fieldName;

    public Value() {
    }

    public Value(List<Integer> index, T value, T parent, String fieldName) {
      // The list is copied, so matches built from the same current match do not share one list.
      this.index = new ArrayList<>(index);
      this.value = value;
      this.parent = parent;
      this.fieldName = fieldName;
    }

    public List<Integer> getIndex() {
      return index;
    }

    public void setIndex(final List<Integer> index) {
      this.index = index;
    }

    public T getValue() {
      return value;
    }

    public void setValue(final T value) {
      this.value = value;
    }

  }


  static class Token {
    /**
     * INDEX words keep their brackets, and parse strips them again.
     */
    String word;
    TokenType type;

    public Token(final String word, final TokenType type) {
      this.word = word;
      this.type = type;
    }
  }

}
