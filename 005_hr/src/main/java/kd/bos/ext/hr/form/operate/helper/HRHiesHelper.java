/*
 * Two static helpers for a form's entry grid. getEntryKey reads the form's runtime entity metadata
 * to turn an entry item id into that item's key. sendGetGridInfo queues a client action that calls
 * the grid control's getGridInfo method with the type codes in the shared static array.
 */
package kd.bos.ext.hr.form.operate.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * Hr 分录表格相关操作工具类
 *
 */
public class HRHiesHelper {

	/**
	 * Expects customParams to hold the entry item id under "hr_entryId" and the form number under
	 * "formId". The form number becomes a metadata id, that id's runtime entity metadata is read,
	 * and the key of the item with that id is returned.
	 */
	public static String getEntryKey(Map<String, Object> customParams){
		String operateKey = (String) customParams.get("hr_entryId");
				String formId = (String) customParams.get("formId");
				EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Entity);
				EntityItem<?> itemById = entityMetadata.getItemById(operateKey);
				return itemById.getKey();
	}

	/**
	 * Every getGridInfo request puts this same array object into its arguments, so changing an
	 * element changes all later requests.
	 */
	private static String[] types = {"cw","cv","cs","cwg"};
	
	// 调用前端表格控件的 getGridInfo 方法
	public static void sendGetGridInfo(IFormView view,String key) {
		
		// The InvokeControlMethod action takes a list holding one map: the control key, the method
		// name, and an args list whose only element is a map carrying the types.
		List<Map<String,Object>> paraList = new ArrayList<Map<String,Object>>();
			Map<String,Object> p = new HashMap<String,Object>();
			p.put("key", key);
			p.put("methodname", "getGridInfo");
			Map<String,Object> args = new HashMap<String,Object>();
			args.put("types", types);
			List<Object> l = new LinkedList<>();
			l.add(args);
			p.put("args", l);
			paraList.add(p);
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.addAction("InvokeControlMethod", paraList);
	}	
	

}
