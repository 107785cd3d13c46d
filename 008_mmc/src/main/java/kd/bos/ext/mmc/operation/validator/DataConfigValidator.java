/*
 * Checks that the required fields listed in a plan data configuration are filled in on every
 * entity the operation validates. getFields loads the configurations that match the operation's
 * layout solution, status "C" and enable "1". It keeps the most recently modified one that passes
 * its optional remote service check, and maps each required, data-sourced entry's full field path
 * to its display name. validate splits each path on dots and checks a header field, each entry
 * row, or each sub-entry row. It adds one localized error per blank value, naming the field and
 * the row seq numbers.
 */
package kd.bos.ext.mmc.operation.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * msplan_dataconfig
 */
public class DataConfigValidator extends AbstractValidator {
    /**
     * 计划引擎树对应的动态对象
     */
    private static final String ENTITY = "msplan_dataconfig";

    /**
     * These serve as indices into the split key and value arrays and as the switch labels for path
     * depth; the depth-3 label is written as a literal.
     */
    private final static int ZERO = 0;
    private final static int ONE = 1;
    private final static int TWO = 2;

    @Override
    public void validate() {
        // getFields returns null only when no configuration record matches the filters. If a
        // configuration loads but yields no qualifying rows, or every service check fails, the map
        // is empty and the loop below does nothing.
        Map<String, String> fields = getFields();
        // 如果字段为空，则不校验
        if (fields == null) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 循环校验每个配置字段
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String key = field.getKey();
            String value = field.getValue();
            // The key is a field path and the value holds display names at the same depth, e.g.
            // key "e.s.f" with value "Entry.Sub.Field". The value must split into at least as many
            // parts as the key, because showEntryMessage and showSubEntryMessage index valueArr at the
            // same positions.
            String[] keyArr = key.split("\\.");
            String[] valueArr = value.split("\\.");
            for (ExtendedDataEntity data : dataEntities) {
                DynamicObject obj = data.getDataEntity();
                // The number of path segments picks the check. Paths with four or more segments
                // fall to default and are not checked for any entity.
                switch (keyArr.length) {
                    case ONE:
                        // a
                        showHeaderMessage(key, value, data, obj);
                        break;
                    case TWO:
                        // a.b
                        showEntryMessage(keyArr, valueArr, data, obj);
                        break;
                    case 3:
                        // a.b.c
                        showSubEntryMessage(keyArr, valueArr, data, obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Walks every row of entry keyArr[0], then every row of its sub-entry keyArr[1], and tests
     * field keyArr[2] on each sub-row. Each blank sub-row adds its own message, so one entity can
     * collect several. For example, key "e.s.f" with value "Entry.Sub.Field", blank on Entry row 2
     * and Sub row 1, gives a message filled with Field, Entry, 2, Sub, 1.
     */
    private void showSubEntryMessage(String[] keyArr, String[] valueArr, ExtendedDataEntity data, DynamicObject obj) {
        DynamicObjectCollection col = obj.getDynamicObjectCollection(keyArr[ZERO]);
        col.forEach(entry -> {
            DynamicObjectCollection subCol = entry.getDynamicObjectCollection(keyArr[ONE]);
            subCol.forEach(subEntry -> {
                if (StringUtils.isBlank(subEntry.get(keyArr[TWO]))) {
                    this.addErrorMessage(
                            data,
                            String.format(
                                    ResManager.loadKDString(
                                            "请填写“%1$s”：“%2$s”第%3$s行,“%4$s”第%5$s行。",
                                            "DataConfigValidator_2",
                                            "bos-ext-mmc",
                                            new Object[0]
                                    ),
                                    valueArr[TWO],
                                    valueArr[ZERO],
                                    entry.get("seq"),
                                    valueArr[ONE],
                                    subEntry.get("seq")
                            )
                    );
                }
            });
        });
    }

    /**
     * Same as the sub-entry check one level up: each row of entry keyArr[0] whose field keyArr[1]
     * is blank adds a message with the entry name, that row's seq and the field name.
     */
    private void showEntryMessage(String[] keyArr, String[] valueArr, ExtendedDataEntity data, DynamicObject obj) {
        DynamicObjectCollection col = obj.getDynamicObjectCollection(keyArr[0]);
        col.forEach(entry -> {
            if (StringUtils.isBlank(entry.get(keyArr[ONE]))) {
                this.addErrorMessage(
                        data,
                        String.format(
                                ResManager.loadKDString(
                                        "请填写“%1$s”第%2$s行：“%3$s”。",
                                        "DataConfigValidator_1",
                                        "bos-ext-mmc",
                                        new Object[0]
                                ),
                                valueArr[0],
                                entry.get("seq"),
                                valueArr[ONE]
                        )
                );
            }
        });
    }

    /**
     * For a one-segment path, the whole key is the header property name and the whole value is the
     * display name, so value needs no splitting here.
     */
    private void showHeaderMessage(String key, String value, ExtendedDataEntity data, DynamicObject obj) {
        if (StringUtils.isBlank(obj.get(key))) {
            this.addErrorMessage(
                    data,
                    String.format(
                            ResManager.loadKDString("请填写“%1$s”。",
                                    "DataConfigValidator_0",
                                    "bos-ext-mmc",
                                    new Object[0]
                            ),
                            value
                    )
            );
        }
    }

    /**
     * 获取配置中必录字段
     *
     * @return
     */
    private Map<String, String> getFields() {
        // 获取布局方案
        String layoutSolution = this.getLayoutSolution();
        // 设置查询条件（配置为有效、已生效、布局方案）
        QFilter qfStatus = new QFilter("status", "=", "C");
        QFilter qfEnable = new QFilter("enable", "=", "1");
        // The layout solution comes from the operation option variable, so configurations are
        // matched per layout the operation runs under.
        QFilter qfLayoutSolution = new QFilter("layoutsolution", "=", layoutSolution);
        // 必录的字段
        QFilter qfMustInput = new QFilter("entryentity.mustinput", "=", "1");
        // 来源为取数的字段
        QFilter qfDatabase = new QFilter("entryentity.isdatabase", "=", "1");
        // The two entryentity filters select configurations by their rows. The loop further down
        // still rechecks mustinput and isdatabase on each loaded row, so the map holds only
        // qualifying rows whatever rows the load returns.
        QFilter[] qfArr = new QFilter[]{qfStatus, qfEnable, qfLayoutSolution, qfMustInput, qfDatabase};
        // 获取符合要求的所有配置
        DynamicObject[] dyArr = BusinessDataServiceHelper.load(ENTITY,
                "id,classpath,appid,servicename,methodname,entryentity.fieldkey,entryentity.allfieldkey,entryentity.fieldname,entryentity.mustinput,entryentity.isdatabase",
                qfArr,
                "modifytime asc"
        );
        // A null return here is what makes validate skip all checks; every later outcome returns a
        // map instead.
        if (dyArr.length == 0) {
            return null;
        }
        DynamicObject obj = null;
        // 判断是否有特殊标识
        for (DynamicObject dy : dyArr) {
            // flag starts true, so a configuration with an empty classpath qualifies without any
            // service call. Otherwise the boolean returned by the dispatched service decides.
            boolean flag = true;

            if (!dy.getString("classpath").isEmpty()) {
                flag = (boolean) DispatchServiceHelper.invokeService(dy.getString("classpath"),
                        dy.getString("appid"),
                        dy.getString("servicename"),
                        dy.getString("methodname")
                );
            }

            // 覆盖之前的配置（后面的为新）
            if (flag) {
                // Records arrive ordered by modifytime ascending, and each qualifying record
                // overwrites obj, so the latest qualifying one wins. Example: A, B, C from oldest
                // to newest, where C's service returns false, leaves B in use.
                obj = dy;
            }
        }

        //获取必录字段
        Map<String, String> map = new HashMap<>(100);
        // obj stays null when every record's service returned false, which yields an empty map
        // rather than null.
        if (obj != null) {
            DynamicObjectCollection query = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject o : query) {
                boolean mustinput = o.getBoolean("mustinput");
                boolean isdatabase = o.getBoolean("isdatabase");
                if (mustinput && isdatabase) {
                    // Rows with a blank allfieldkey are skipped. Two rows with the same
                    // allfieldkey keep the later row's fieldname, because put overwrites.
                    if (!StringUtils.isEmpty(StringUtils.trimToEmpty(o.getString("allfieldkey")))) {
                        map.put(o.getString("allfieldkey"), o.getString("fieldname"));
                    }
                }
            }
        }

        return map;
    }


    /**
     * Returns the value of the operation option variable "layoutsolution" when it is present.
     */
    private String getLayoutSolution() {
        String layoutsolution = "";
        boolean b = this.getOption().containsVariable("layoutsolution");
        if (b) {
            layoutsolution = this.getOption().getVariableValue("layoutsolution");
        }
        return layoutsolution;
    }
}
