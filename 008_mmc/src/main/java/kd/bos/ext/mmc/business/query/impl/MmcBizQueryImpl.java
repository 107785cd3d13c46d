package kd.bos.ext.mmc.business.query.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.IMmcBizQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <pre>
 * 封装业务数据缓存读取方法
 * 注意:
 * BusinessDataServiceHelper.loadSingleFromCache 只支持从缓存取单个数据,按ID 和按Filters 两种方式读取,单id 的优先于Filter读取数据。 
 * BusinessDataServiceHelper.loadFromCache 只能按set 方式集合读取。
 * </pre>。
 */
public class MmcBizQueryImpl implements IMmcBizQuery {
	private static final Log logger = LogFactory.getLog(MmcBizQueryImpl.class);

	@Override
	public Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
		// A null or empty set returns an empty map without querying, so callers never get null.
		if (idSet == null || idSet.isEmpty()) {
			return Collections.emptyMap();
		} else {
			QFilter qfilter = new QFilter("id", "in", idSet);
			return  BusinessDataServiceHelper.loadFromCache(this.getKeyEntityID(), this.getSelectProperties(),
					new QFilter[] { qfilter });
		}
	}

	/**
	 * 按单个ID查询数据
	 */
	@Override
	public DynamicObject getDataCacheByID(Object id) {
		// A null id stays 0, which the Long overload treats as "no id" and answers with null. Any
		// other type is parsed from its text: an Integer 5 becomes 5L, and non-numeric text throws
		// NumberFormatException.
		Long idl = 0L;
		if (id != null) {
			if (id instanceof Long) {
				idl = (Long) id;
			} else {
				idl = Long.parseLong(id.toString());
			}
		}
		// The entity and field list come from the two overridable getters below. An empty field
		// list makes the lookup load every field.
		return this.loadSingleFromCache(idl, this.getSelectProperties(), this.getKeyEntityID());
	}

	
	/**
	 * 按单个QFilter 查询数据 
	 */
	@Override
	public DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {	
		// A null or zero-length array returns null before any cache or database access.
		if (filters == null || filters.length < 1) {return null;} 
			return this.loadSingleFromCache(filters, this.getSelectProperties(), this.getKeyEntityID());
		}

		
	@Override
	public String getKeyEntityID() {
		return "";
	}

	@Override
	public String getSelectProperties() {
		// 默认选择列
		return "";
	}

	/**
	 * 根据ID 从缓存读取实体数据 如果没有缓存从数据库取数据
	 * 如果查到数据， 则下次优先从缓存取该数据，如果没有查到数据，则下次还是从数据库查。
	 * 
	 * @param id       单据ID
	 * @param sp       要读取的属性 多个属性以逗号分隔 例如 id,billno。数据越少，存到缓存的速度越快。注意属性要与eneityname 实体存在
	 * @param eneityname 单据标识
	 * @return 动态对象
	 */
	public DynamicObject loadSingleFromCache(Long id, String sp, String eneityname) {
		// Zero is treated the same as null, so no lookup is made for it.
		if (id == null || id == 0) return null;
		DynamicObject dy;
		// 读取方法 1，从cache中取数据
		if (StringUtils.isEmpty(sp)) {
			dy = BusinessDataServiceHelper.loadSingleFromCache(id, eneityname);
		} else {
			dy = BusinessDataServiceHelper.loadSingleFromCache(id, eneityname, sp);
		}

		if (dy == null) {
			// 方法2，从数据取数据
			// sp为空，取单据所有字段
			if (StringUtils.isEmpty(sp)) {
				dy = BusinessDataServiceHelper.loadSingle(id, eneityname);
			} else {
				dy = BusinessDataServiceHelper.loadSingle(id, eneityname, sp);
			}

			// A miss is only logged. Null is returned, and nothing is cached for the next call.
			if (dy == null) {
				logger.info("MmcBizQueryImpl.loadSingleFromCache3: not query data from db, params: id = " + id
						+ ",eneityname=" + eneityname);
			}
		}
		return dy;
	}

	/**
	 * 根据 QFilter 从缓存读取实体数据 如果没有缓存从数据库取数据
	 * 如果查到数据， 则下次优先从缓存取该数据，如果没有查到数据，则下次还是从数据库查。
	 * 
	 * @param filters     条件 QFilter 其中的一个不为空，就开始查询。
	 * @param sp       要读取的属性 多个属性以逗号分隔 例如 id,billno。数据越少，存到缓存的速度越快。注意属性要与eneityname 实体存在
	 * @param eneityname 单据标识
	 * @return 动态对象
	 */
	public DynamicObject loadSingleFromCache(QFilter[] filters, String sp, String eneityname) {
		if (filters == null || filters.length < 1) {return null;} 
		DynamicObject dy;
		// 读取方法 1，从cache中取数据
		if (StringUtils.isEmpty(sp)) {
			dy = BusinessDataServiceHelper.loadSingleFromCache(eneityname, filters);
		} else {
			dy = BusinessDataServiceHelper.loadSingleFromCache(eneityname, sp, filters);
		}

		if (dy == null) {
			// 方法2，从数据取数据
			// sp为空，取单据所有字段
			if (StringUtils.isEmpty(sp)) {
				// With an empty field list, the id is found by the filters first, and the record
				// is then read with every field, matching the cache lookup above.
				dy = BusinessDataServiceHelper.loadSingle(eneityname, "id",filters);
				if (dy != null) {
					dy = BusinessDataServiceHelper.loadSingle(dy.getPkValue(), eneityname);
				}
			} else {
				dy = BusinessDataServiceHelper.loadSingle(eneityname, sp,filters);
			}

			if (dy == null) {
				StringBuilder filterstr =new StringBuilder();
				filterstr.append("MmcBizQueryImpl.loadSingleFromCache3: not query data from db, params: filters = ");
				for (int i=0;i<filters.length;i++) {
					filterstr.append(' ');
					filterstr.append(filters[i].toString());
				}
				filterstr.append("eneityname=");
				filterstr.append(eneityname);
				logger.info(filterstr.toString() );
			}
		}
		return dy;
	}

	/**
	 * 根据ID 或 QFilter 从缓存读取实体数据 如果没有缓存从数据库取数据
	 * 如果查到数据， 则下次优先从缓存取该数据，如果没有查到数据，则下次还是从数据库查。
	 * 
	 * @param id       单据ID
	 * @param filters  条件 QFilter，ID为空或为0时使用
	 * @param sp       要读取的属性 多个属性以逗号分隔 例如 id,billno。数据越少，存到缓存的速度越快。注意属性要与eneityname 实体存在
	 * @param eneityname 单据标识
	 * @return 动态对象
	 */
	@Deprecated
	public DynamicObject loadSingleFromCache(Object id, QFilter[] filters, String sp, String eneityname) {
		// The id takes priority over the filters. Null is returned only when both are absent.
		if (id == null && (filters == null || filters.length < 1)) {return null;} 
		DynamicObject dy;
		// The id is parsed from its text, so a non-numeric id throws. A value of 0 falls back to
		// the filters.
		if (id == null || Long.parseLong(id.toString())==0 ) { 
			if (StringUtils.isEmpty(sp)) {dy = BusinessDataServiceHelper.loadSingleFromCache(eneityname, filters);} 
			else { dy = BusinessDataServiceHelper.loadSingleFromCache(eneityname, sp, filters);}
		}else {
			// 读取方法 1，从cache中取数据
			if (StringUtils.isEmpty(sp)) {
				dy = BusinessDataServiceHelper.loadSingleFromCache(id, eneityname);
			} else {
				dy = BusinessDataServiceHelper.loadSingleFromCache(id, eneityname, sp);
			}
		}
		if (dy == null) {
			// 方法2，从数据取数据
			if (id == null || Long.parseLong(id.toString())==0 ) { 
			if (StringUtils.isEmpty(sp)) {
				dy = BusinessDataServiceHelper.loadSingle(eneityname, "id",filters);
				if (dy != null) {
					dy = BusinessDataServiceHelper.loadSingle(dy.getPkValue(), eneityname);
				}
			} else {
				dy = BusinessDataServiceHelper.loadSingle(eneityname, sp,filters);
			}}else {
			if (StringUtils.isEmpty(sp)) {
				dy = BusinessDataServiceHelper.loadSingle(id, eneityname);
			} else {
				dy = BusinessDataServiceHelper.loadSingle(id, eneityname, sp);
			}
			}
		}
		return dy;
	}
}
