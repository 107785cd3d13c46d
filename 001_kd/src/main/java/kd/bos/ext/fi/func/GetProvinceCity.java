/*
 * Formula function that returns the province or city name of a bank's (bd_bebank) administrative
 * division. The bank is found by id when the first argument is a Long, or by number when it is a
 * String. Any other type throws an exception. The division comes from the bank's city field, or
 * from basedatafield1 when city does not exist, and is reloaded from bd_admindivision. Its level
 * then decides which names are known. The second argument picks the province name or the city
 * name, and null is returned whenever the bank, the division or the chosen name is missing.
 */
package kd.bos.ext.fi.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 获取银行行号所在省或市
 *
 */
public class GetProvinceCity implements BOSUDFunction {

    @Override
    public String getName() {
        return "GetProvinceCity";
    }

    @Override
    public Object call(Object... params) {
        if ( params[0] == null )
            return null;

        // 参数有两个：params[0]银行行号； params[1]是否为省，值为province时，获取省份，为city时获取地市。
        QFilter[] filters = null;
        if ( params[0] instanceof Long )
            filters = new QFilter[]{new QFilter("id", QCP.equals, params[0])};
        else if ( params[0] instanceof String )
            filters = new QFilter[]{new QFilter("number", QCP.equals, params[0])};

        else
            throw new RuntimeException(ResManager.loadKDString("数据类型错误，期望的类型为Long或String，实际类型:%1$s。", "GetProvinceCity_0", "bos-ext-fi", params[0].getClass().getName()));

        // The bank is read through the cache, and no bank found yields null instead of an error.
        DynamicObject beBank = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank", filters);
        if ( beBank == null ) return null;

        String provinceName = null;
        String cityName = null;

        DynamicObject adminDivision = null;
        // The property is checked on the entity type, so a bank type with neither city nor
        // basedatafield1 fails with an exception, while an empty value only returns null.
        IDataEntityProperty cityProp = beBank.getDataEntityType().getProperties().get("city");
        if ( cityProp == null ) {
            // 兼容【行政区域】分列
            cityProp = beBank.getDataEntityType().getProperties().get("basedatafield1");
            if ( cityProp == null )
                throw new RuntimeException(ResManager.loadKDString("找不到目标属性：city", "GetProvinceCity_1", "bos-ext-fi"));
            else adminDivision = beBank.getDynamicObject("basedatafield1");
        }
        else adminDivision = beBank.getDynamicObject("city");

        if ( adminDivision == null ) return null;

        // Reloads the division by its id so that level and parent.name are read from the full
        // bd_admindivision record.
        adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(adminDivision.getLong("id")), "bd_admindivision");

        // Level 1 is a province with no city. Level 2 is a city under a province. For level 3,
        // such as a district, its parent is taken as the city and the grandparent as the province.
        // Any other level leaves both names null.
        int level = adminDivision.getInt("level");
        if ( level == 1 ) {
            provinceName = adminDivision.getString("name");
        }
        else if ( level == 2 ) {
            provinceName = adminDivision.getString("parent.name");
            cityName = adminDivision.getString("name");
        }
        else if ( level == 3 ) {
            // Loads the level-3 division's parent so that the parent's name becomes the city and
            // the parent's parent name becomes the province.
            DynamicObject city = BusinessDataServiceHelper.loadSingle(Long.valueOf(adminDivision.getLong("parent.id")), "bd_admindivision"
                    , "id, name, level, iscity, basedatafield.id, basedatafield.name, parent.id, parent.name,country");
            provinceName = city.getString("parent.name");
            cityName = city.getString("name");
        }

        // The match is case-insensitive, and any value other than "province", including "city",
        // returns the city name.
        boolean getProvince = "province".equalsIgnoreCase((String) params[1]); // true-取省份 false-取地市
        return getProvince ? provinceName : cityName;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new GetProvinceCity();
    }
}
