/*
 * Keeps string values keyed by code in a database table through MetaInfoMapper, with an optional
 * three-second in-memory cache, and reads see only enabled rows. The same table backs a polling
 * lock whose value is an expiry time. Startup uses that lock to decide, across instances, whether
 * this one is the first after a restart. The static methods need init to have run first, because
 * the mapper is only assigned there.
 */
package live.sidian.corelib.basic.meta;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.ConvertUtil;
import live.sidian.corelib.basic.JSONUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.stereotype.Component;

/**
 * 元数据操作帮助类
 */
@Component
@DependsOnDatabaseInitialization
public class MetaUtil {

  private static final Logger log = LoggerFactory.getLogger(MetaUtil.class);
  static MetaInfoMapper metaInfoMapper;
  /**
   * Entries expire 3000 ms after they are put. delete does not evict them, so a deleted value can
   * still be read from the cache for a short time.
   */
  static TimedCache<String, String> timedCache = CacheUtil.newTimedCache(3000);

  @PostConstruct
  void init() {
    metaInfoMapper = SpringUtil.getBean(MetaInfoMapper.class);
    initFirstFlag();
  }

  public static String get(String code) {
    return get(code, false);
  }

  public static String get(String code, boolean useCache) {
    // A cache hit is read without renewing the entry.
    if (useCache && timedCache.containsKey(code)) {
      return timedCache.get(code, false);
    }
    String value = doGet(code);
    if (useCache) {
      timedCache.put(code, value);
    }
    return value;
  }

  private static String doGet(String code) {
    MetaInfoDo metaInfo = metaInfoMapper.selectOne(Wrappers.<MetaInfoDo>lambdaQuery().eq(MetaInfoDo::getCode, code)
        .eq(MetaInfoDo::getEnable, true));
    return metaInfo == null ? null: metaInfo.getRealValue();
  }

  public static Map<String, String> getBatch(String code) {
    // This is a prefix match: "app." returns every enabled row whose code starts with "app.",
    // keyed by the full code.
    List<MetaInfoDo> metaInfos = metaInfoMapper.selectList(
        Wrappers.<MetaInfoDo>lambdaQuery().likeRight(MetaInfoDo::getCode, code).eq(MetaInfoDo::getEnable, true));
    return CollUtil.toMap(metaInfos, MetaInfoDo::getCode, MetaInfoDo::getRealValue);
  }

  public static void save(String code, Object value, boolean useCache) {
    String valStr = ConvertUtil.convert(String.class, value);
    // The cache is set before the database write, so a value whose write fails stays visible to
    // cached reads until it expires.
    if (useCache) {
      timedCache.put(code, valStr);
    }
    doSave(code, valStr);
  }

  public static void save(String code, Object value) {
    save(code, value, false);
  }

  private static void doSave(String code, String value) {
    // The lookup ignores enable, so saving a soft-deleted code re-enables its existing row rather
    // than inserting another.
    MetaInfoDo metaInfo = metaInfoMapper.selectOne(Wrappers.<MetaInfoDo>lambdaQuery().eq(MetaInfoDo::getCode,
        code));
    if (metaInfo == null) {
      MetaInfoDo newInfo = new MetaInfoDo();
      newInfo.setCode(code);
      newInfo.setRealValue(value);
      newInfo.setEnable(true);
      try {
        metaInfoMapper.insert(newInfo);
      } catch (Exception e) {
        // 插入失败时按code更新
        metaInfoMapper.update(newInfo, Wrappers.<MetaInfoDo>lambdaQuery().eq(MetaInfoDo::getCode, code));
      }
    } else {
      metaInfo.setEnable(true);
      metaInfo.setRealValue(value);
      metaInfoMapper.updateById(metaInfo);
    }
  }

  public static void delete(String code) {
    MetaInfoDo metaInfo = new MetaInfoDo();
    metaInfo.setCode(code);
    metaInfo.setEnable(false);
    metaInfoMapper.update(metaInfo, Wrappers.<MetaInfoDo>lambdaQuery().eq(MetaInfoDo::getCode, code));
  }

  public static void delete(List<String> codes) {
    if (CollUtil.isEmpty(codes)) {
      return;
    }
    // Unlike delete(String), this removes the rows. An empty list returns before any query is
    // made.
    metaInfoMapper.delete(Wrappers.<MetaInfoDo>lambdaQuery().in(MetaInfoDo::getCode, codes));
  }

  public static void lockSync(String identity, long time) {
    // Retries every 500 ms with no limit.
    while (!lock(identity, time)) {
      ThreadUtil.sleep(500L);
    }
  }

  public static boolean lock(String identity, long time) {
    // The value is the lock's expiry in epoch milliseconds. A missing, disabled or non-numeric
    // value is seeded with 0, which counts as expired.
    Long oldTime = getLong(identity);
    if (oldTime == null) {
      save(identity, 0);
      oldTime = 0L;
    }
    // 锁没过期
    if (System.currentTimeMillis() <= oldTime) {
      return false;
    }
    // time is in seconds: with time 20 and now at 1000 ms, newTime is 21000.
    long newTime = System.currentTimeMillis() + time * 1000L;
    MetaInfoDo metaInfo = new MetaInfoDo();
    metaInfo.setCode(identity);
    metaInfo.setRealValue(Convert.toStr(newTime));
    // 乐观锁，判断原始值
    long update = metaInfoMapper.update(metaInfo,
        Wrappers.<MetaInfoDo>lambdaQuery().eq(MetaInfoDo::getCode, identity)
            .eq(MetaInfoDo::getRealValue, ConvertUtil.convert(String.class, oldTime)));
    // Only a caller whose update still finds the old expiry gets true, so only one of several
    // racing callers wins.
    return update > 0;
  }

  public static void unlock(String identity) {
    // Writing 0 marks the lock as expired.
    save(identity, 0L);
  }

  public static Integer getInt(String code, boolean useCache) {
    String value = get(code, useCache);
    // Convert yields null for a missing or unparseable value.
    return Convert.toInt(value);
  }

  public static Integer getInt(String code) {
    String value = get(code, false);
    return Convert.toInt(value);
  }

  public static Long getLong(String code, boolean useCache) {
    String value = get(code, useCache);
    return Convert.toLong(value);
  }

  public static Long getLong(String code) {
    String value = get(code, false);
    return Convert.toLong(value);
  }

  public static String getStr(String code, boolean useCache) {
    return get(code, useCache);
  }

  public static String getStr(String code) {
    return getStr(code, false);
  }

  private static boolean firstFlag = false;
  private static final String FIRST_FLAG_KEY_PREFIX = "meta-info.first-flag.";


  /**
   * 判断当前服务是否为，服务重启后的第一个(集群)
   */
  public static boolean isFirstAfterRestart() {
    return firstFlag;
  }

  /**
   * 初始化firstFlag
   */
  private void initFirstFlag() {
    String enable = SpringUtil.getProperty(FIRST_FLAG_KEY_PREFIX + "check");
    // Unless the property is "true" in any letter case, firstFlag stays false.
    if (!StrUtil.equalsIgnoreCase("true", enable)) {
      return;
    }

    String key = FIRST_FLAG_KEY_PREFIX + "lock";
    // Serializes the check across instances. The lock expires after 20 s even if unlock is never
    // reached.
    lockSync(key, 20);
    key = FIRST_FLAG_KEY_PREFIX + "info";
    String info = get(key);
    List<String> ips = JSONUtil.parseArray(info, String.class);
    String host = NetUtil.getLocalhostStr();
    // The stored host list collects the instances started since the last reset. If host B starts
    // while the list holds A, B is not first and is appended. A host already in the list, or any
    // host when no list exists, is first and resets the list to itself.
    if (info != null && !CollUtil.contains(ips, host)) {
      firstFlag = false;
      ips.add(host);
      save(key, ips);
    } else {
      firstFlag = true;
      save(key, CollUtil.newArrayList(host));
      log.info("检测：为新发布后的第一个服务");
    }
    unlock(FIRST_FLAG_KEY_PREFIX + "lock");
  }

}
