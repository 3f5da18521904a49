/*
 * Bridges MyBatis-Plus mappers and pages: enhance wraps a bare mapper in a ServiceImpl so IService
 * methods work without a declared service class, and map converts a page's records while keeping
 * its paging data.
 */
package live.sidian.corelib.sql;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.TypeUtil;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.service.IService;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.function.Function;

import live.sidian.corelib.basic.BeanUtil;
import live.sidian.corelib.basic.CollUtil;

public class MybatisUtil {
    public static <T> IService<T> enhance(BaseMapper<T> mapper){
        if(mapper == null){
            return null;
        }
        ServiceImpl service = new ServiceImpl();
        ReflectUtil.setFieldValue(service, "baseMapper", mapper);
        // The runtime mapper is taken to implement its mapper interface first; that interface
        // gives the mapper class and, from its type arguments, the entity class.
        ReflectUtil.setFieldValue(service, "entityClass", TypeUtil.getTypeArgument(mapper.getClass().getInterfaces()[0]));
        ReflectUtil.setFieldValue(service, "mapperClass", mapper.getClass().getInterfaces()[0]);
        return service;
    }

    public static <T, K> com.baomidou.mybatisplus.extension.plugins.pagination.Page<K> map(com.baomidou.mybatisplus.extension.plugins.pagination.Page<T> page, Function<T, K> mapper){
        com.baomidou.mybatisplus.extension.plugins.pagination.Page<K> result = BeanUtil.copyProperties(page, com.baomidou.mybatisplus.extension.plugins.pagination.Page.class);
        result.setRecords(CollUtil.map(page.getRecords(), mapper, false));
        return result;
    }
}
