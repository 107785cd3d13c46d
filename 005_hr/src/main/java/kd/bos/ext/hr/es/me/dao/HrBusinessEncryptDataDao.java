/*
 * Reads the values stored in the "_enp" companion columns of every encrypted simple property of a
 * dynamic entity type and groups them by primary-key value. buildEncryptSql first groups the
 * encrypted properties by physical table, keeping each as a "name:alias" string, and builds one
 * parameterised IN query per table. getEncryptData then runs each query through queryEncryptData,
 * which maps each row's key to column alias and "_enp" value. getNestResult re-keys each row by
 * property name and merges all tables into one shared result map.
 */
package kd.bos.ext.hr.es.me.dao;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.ext.hr.es.me.dao.dto.EncryptDataFieldAndSqlDto;
import kd.bos.ext.hr.es.me.utils.DbServiceHelper;
import kd.bos.orm.util.CollectionUtils;

/**
 * @description: 获取加密字段的数据
 */
public class HrBusinessEncryptDataDao {

	private static final String colon_split = ":";


	/**
	 * Description: 获取加密字段的数据，按主键值分组
	 */
	public static Map<String,Map<String,String>> getEncryptData(DynamicObjectType dt,Object[] pkArray){

		List<EncryptDataFieldAndSqlDto> listEncryptDataFieldAndSqlDto=buildEncryptSql(dt,pkArray);

		if(CollectionUtils.isEmpty(listEncryptDataFieldAndSqlDto)){
			// Returns null, not an empty map, when the type, key array, table alias, encrypted
			// fields or primary-key alias are missing.
			return null;
		}

		String RoutKey=dt.getDBRouteKey();

		Map<String,Map<String,String>> mapResult=new HashMap<>(16);

		// This check comes after the SQL is built, so an empty key array never runs a query whose
		// clause would read "in ()" with no placeholders.
		if(pkArray.length==0){
			return mapResult;
		}

		for(EncryptDataFieldAndSqlDto encryptDataFieldAndSqlDto:listEncryptDataFieldAndSqlDto){

			Map<String,Map<String,String>> list=queryEncryptData(encryptDataFieldAndSqlDto,RoutKey,pkArray);

			getNestResult(list,encryptDataFieldAndSqlDto,mapResult);
		}

		return mapResult;
	}


	/**
	 * Merges one table's rows into mapResult, turning column-alias keys back into property names;
	 * it is called once per table with the same mapResult.
	 */
	private static void getNestResult(Map<String,Map<String,String>> mapData,EncryptDataFieldAndSqlDto encryptDataFieldAndSqlDto,Map<String,Map<String,String>> mapResult ){

		for(Entry<String,Map<String,String>> entry:mapData.entrySet()){
			String keyValue=entry.getKey();
			Map<String,String> map=entry.getValue();

			List<String> fieldList=encryptDataFieldAndSqlDto.getFieldsList();

			// Reuses the nested map already stored for this key, so encrypted fields held in
			// different table groups build up under one primary-key entry.
			Map<String,String>	 mapNest=mapResult.get(keyValue);

			if(mapNest==null){
				mapNest=new HashMap<>(16);
			}

			for (String fieldName:fieldList) {
				String[] fieldArray=fieldName.split(colon_split);
				String databaseField=null;
				String key=null;
				// Only two-part "name:alias" entries are copied, while queryEncryptData also
				// accepts one-part entries.
				if(fieldArray.length==2){
					databaseField=fieldArray[1];
					key=fieldArray[0];
					// Skips the primary-key entry that buildEncryptSql appends, so the key itself
					// is never stored as a field value.
					if(!databaseField.equals(encryptDataFieldAndSqlDto.getKeyAlias())){
						mapNest.put(key,map.get(databaseField));
					}

				}
			}

			mapResult.put(keyValue,mapNest);
		}

	}
	/**
	 * Description: 构造加密数据的sql
	 */
	private static List<EncryptDataFieldAndSqlDto> buildEncryptSql(DynamicObjectType dt, Object[] pkArray){

		if(pkArray == null || dt == null){
			return null;
		}

		String tableName = dt.getAlias();

		if(StringUtils.isEmpty(tableName)){
			return null;
		}

		Map<String,List<String>> mapTableFields=new  HashMap<>(16);
		//判断是否存在加密字段
		boolean hasEncryptField=false;
		for (IDataEntityProperty property :dt.getProperties()) {
			if(property instanceof DynamicSimpleProperty){
				DynamicSimpleProperty dynamicSimpleProperty=(DynamicSimpleProperty)property;
				boolean isEncrypt= dynamicSimpleProperty.isEncrypt();
				if(isEncrypt){
					String fieldAlias=property.getAlias();
					String filedName=property.getName();
					if(StringUtils.isEmpty(fieldAlias)){
						continue;
					}
					//获取表组
					String fieldTableName=tableName;
					String tableGroup=property.getTableGroup();
					if(StringUtils.isNotEmpty(tableGroup)){
						// Fields in a table group live in a side table, e.g. alias "t_x" with
						// group "a" gives table "t_x_a".
						fieldTableName=tableName+"_"+tableGroup;
					}

					if(mapTableFields.containsKey(fieldTableName)){
						List<String> fieldsList=mapTableFields.get(fieldTableName);
						// Each entry is stored as "propertyName:columnAlias", e.g. "idno:fidno",
						// and is split on the colon later.
						fieldsList.add(filedName+":"+fieldAlias);
					}else{
						List<String> fieldsList=new ArrayList<>(10);
						fieldsList.add(filedName+":"+fieldAlias);
						mapTableFields.put(fieldTableName,fieldsList);
					}
					hasEncryptField=true;
				}
			}
		}

		if(!hasEncryptField){
			return null;
		}
		//获取主键
		ISimpleProperty key=dt.getPrimaryKey();
		String keyAlias=key.getAlias();
		String keyFieldName=key.getName();
		if(StringUtils.isEmpty(keyAlias) || StringUtils.isEmpty(keyFieldName)){
			return null;
		}

		List<EncryptDataFieldAndSqlDto> listEncryptDataFieldAndSqlDto=new ArrayList<>(10);
		//生成sql
		for(Entry<String,List<String>> entry:mapTableFields.entrySet()){
			EncryptDataFieldAndSqlDto encryptDataFieldAndSqlDto=new EncryptDataFieldAndSqlDto();

			List<String> list=entry.getValue();
			//表和字段为空的,跳过
			if(CollectionUtils.isEmpty(list)){
				continue;
			}

			String newTableName=entry.getKey();

			if(StringUtils.isEmpty(newTableName)){
				continue;
			}
			encryptDataFieldAndSqlDto.setFieldsList(list);

			List<String> selectFieldList=new ArrayList<>(10);
			// The key column is selected first and as-is, because rows are matched by it.
			selectFieldList.add(keyAlias);
			encryptDataFieldAndSqlDto.setKeyAlias(keyAlias);
			//追加_enp字段
			for(String field:list){
				String[] fieldArray=field.split(colon_split);
				String databaseField=null;
				if(fieldArray.length==2){
					databaseField=fieldArray[1];
				}else if(fieldArray.length==1){
					databaseField=fieldArray[0];
				}else{
					continue;
				}
				// Each encrypted column is read from its companion column, e.g. "fidno" becomes
				// "fidno_enp".
				selectFieldList.add(databaseField+"_enp");
			}
			// The key entry is appended only after the select list is built, so it gets no "_enp"
			// column. Both readers spot it by matching keyAlias.
			list.add(keyFieldName+colon_split+keyAlias);

			StringBuffer sbSql=new StringBuffer("select ");

			sbSql.append(StringUtils.join(selectFieldList.toArray(), ","));
			sbSql.append(" from ");
			sbSql.append(newTableName);
			sbSql.append(" where ");
			sbSql.append(keyAlias);
			sbSql.append(" in (");
			// Adds one placeholder per key, e.g. two keys give "select fid,fidno_enp from t_x
			// where fid in (?,?)". The caller passes pkArray as parameters in the same order.
			for(int i=0;i<pkArray.length;i++){
				if(i>0){
					sbSql.append(",");
				}
				sbSql.append("?");
			}
			sbSql.append(")");
			encryptDataFieldAndSqlDto.setSql(sbSql.toString());
			listEncryptDataFieldAndSqlDto.add(encryptDataFieldAndSqlDto);

		}

		return listEncryptDataFieldAndSqlDto;
	}


	/**
	 * Description: 获取数据库加密后的字段
	 */
	private static Map<String, Map<String, String>> queryEncryptData(EncryptDataFieldAndSqlDto encryptDataFieldAndSqlDto,String dBRouteKey){
		return queryEncryptData(encryptDataFieldAndSqlDto, dBRouteKey, null);
	}

	/**
	 * Fills a fresh map from the query result; the two-argument overload passes null parameters.
	 */
	private static Map<String, Map<String, String>> queryEncryptData(EncryptDataFieldAndSqlDto encryptDataFieldAndSqlDto,String dBRouteKey,Object[] params){

		Map<String, Map<String, String>> mapData=new  HashMap<>(16);

		DbServiceHelper.query(new DBRoute(dBRouteKey), encryptDataFieldAndSqlDto.getSql(),params, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {

				while (rs.next()) {

					List<String> filedList=encryptDataFieldAndSqlDto.getFieldsList();

					Map<String,String> tempMap=new HashMap<>(16);;

					String keyValue=null;

					for(String fieldName:filedList){
						String[] fieldArray=fieldName.split(colon_split);

						String dbFieldName=null;
						if(fieldArray.length==2){
							dbFieldName=fieldArray[1];
						}else if(fieldArray.length==1){
							dbFieldName=fieldArray[0];
						}else{
							continue;
						}

						if(dbFieldName.equals(encryptDataFieldAndSqlDto.getKeyAlias())){
							// The key is read as a string, so result keys are the text form of the
							// primary-key values.
							keyValue=rs.getString(dbFieldName);
							continue;
						}

						// Stores the "_enp" value under the plain column alias, which
						// getNestResult looks up.
						tempMap.put(dbFieldName, rs.getString(dbFieldName+"_enp"));

					}

					// A later row with the same key value replaces the earlier one.
					mapData.put(keyValue, tempMap);

				}

				return null;
			}
		});

		return mapData;

	}


}
