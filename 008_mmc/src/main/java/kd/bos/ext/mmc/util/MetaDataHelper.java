/*
 * Resolves a form number and metadata category to a main entity type.
 */
package kd.bos.ext.mmc.util;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据相关帮助类
 */
public class MetaDataHelper {
	
	
	public static MainEntityType getDataEntityType(String formId, MetaCategory category) {
		String id= MetadataDao.getIdByNumber(formId, category);
		// Going through the master id means the type returned is the master's whenever it differs
		// from the number's own.
		String master = MetadataDao.getMasterId(id);
		String number = MetadataDao.getEntityNumberById(master);
		return MetadataServiceHelper.getDataEntityType(number);
	}
	
}
