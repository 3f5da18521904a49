/*
 * MyBatis-Plus mapper that gives the standard CRUD queries over MetaInfoDo rows.
 */
package live.sidian.corelib.basic.meta;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MetaInfoMapper extends BaseMapper<MetaInfoDo> {
}
