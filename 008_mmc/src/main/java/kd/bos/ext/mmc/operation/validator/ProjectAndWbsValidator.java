/*
 * Checks that every WBS referenced on a bill belongs to the project referenced on the same bill.
 * The project/WBS field-path pairs arrive as a JSON list in the validation's "parameter".
 * preparePropertys expands each path into the property names the bill must load. validate first
 * gathers every WBS id from all bills, then queries bd_wbs once for each id's project, and
 * checkWbsProject compares the bill's project field against that mapping. Mismatches add an error
 * message and a log line; matches only log. Paths of one to three dot-separated segments are
 * handled; deeper ones are ignored.
 */
package kd.bos.ext.mmc.operation.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验项目和wbs对应
 *
 */
public class ProjectAndWbsValidator extends AbstractValidator {

    /**
     * Used only by addLog, which writes at warn level for both matched and mismatched pairs.
     */
    private static final Log logger = LogFactory.getLog(ProjectAndWbsValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // 字段列表
        Set<String> prepareProperties = super.preparePropertys();
        Map<String, Object> validation = this.getValidation();
        // 获取参数里 wbs和项目号对应
        String paramValue = (String) validation.get("parameter");
        // Without a parameter nothing beyond the default properties is requested, and validate
        // likewise does nothing.
        if (paramValue != null) {
            // 参数是json格式，需要转型
            @SuppressWarnings("unchecked")
            List<Map<String, String>> parameterlist = (List<Map<String, String>>) SerializationUtils.fromJsonString(paramValue, List.class);
            // 确保列表不为空
            if (!parameterlist.isEmpty()) {
                for (Map<String, String> parameterMap : parameterlist) {
                    String wbsnumber = parameterMap.get("wbsnumber");
                    // 判断wbs字段标识，并解析成可以使用的字段
                    if (wbsnumber != null && !wbsnumber.isEmpty()) {
                        // Both paths of a pair are expanded, because checkWbsProject reads the WBS
                        // and the project fields, along with their id and number, from the loaded
                        // bill.
                        prepareProperties.addAll(this.getProPertys(wbsnumber));
                    }
                    String projectnumber = parameterMap.get("projectnumber");
                    // 判断project字段标识，并解析成可以使用的字段
                    if (projectnumber != null && !projectnumber.isEmpty()) {
                        prepareProperties.addAll(this.getProPertys(projectnumber));
                    }
                }
            }
        }
        return prepareProperties;
    }

    /**
     * 把字段标识转换成可以使用的标识
     *
     * @param name
     * @return
     */
    private List<String> getProPertys(String name) {
        List<String> list = new ArrayList<>(8);
        String[] names = name.split("\\.");
        // Example: "e.s.f" yields e, e.s, e.s.f, f and s. "e.f" yields e, f and e.f. A single name
        // yields itself. Four or more segments yield an empty list, so nothing is added for that
        // path.
        if (names.length == 1) {
            // 内码
            list.add(name);
        } else if (names.length == 2) {
            // 分录、字段及完整标识
            list.add(names[0]);
            list.add(names[1]);
            list.add(name);
        } else if (names.length == 3) {
            // 分录、二级表、完整标识及各级字段
            list.add(names[0]);
            list.add(names[0] + "." + names[1]);
            list.add(name);
            list.add(names[2]);
            list.add(names[1]);
        }
        return list;
    }

    @Override
    public void validate() {
        // 所有单据
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        Map<String, Object> validation = this.getValidation();
        String paramValue = (String) validation.get("parameter");
        if (paramValue != null) {
            // 页面参数转成json格式
            @SuppressWarnings("unchecked")
            List<Map<String, String>> parameterlist = (List<Map<String, String>>) SerializationUtils.fromJsonString(paramValue, List.class);
            if (!parameterlist.isEmpty()) {
                // The set removes repeated WBS paths, so a path paired with several project paths
                // is read only once when ids are collected.
                Set<String> wbsParameterSet = new HashSet<>(parameterlist.size());
                // 获取页面上所有的wbs标识
                for (Map<String, String> parameterMap : parameterlist) {
                    wbsParameterSet.add(parameterMap.get("wbsnumber"));
                }
                // 获取所有wbs内码
                Set<Long> wbsIds = this.getwbsId(dataEntities, wbsParameterSet);
                if (!wbsIds.isEmpty()) {
                    // 获取所有wbs所属项目内码
                    Map<Long, Long> wbsProjectMap = this.getwbsProjectMap(wbsIds);
                    // 校验wbs和项目的对应关系
                    this.checkWbsProject(dataEntities, wbsProjectMap, parameterlist);
                }
            }
        }

    }

    /**
     * 校验wbs和项目对应
     *
     * @param billList
     * @param wbsProjectMap
     * @param parameterlist
     */
    private void checkWbsProject(ExtendedDataEntity[] billList, Map<Long,
            Long> wbsProjectMap, List<Map<String, String>> parameterlist) {
        // For each bill and each pair, the WBS path depth picks where WBS ids are read, and the
        // project path depth picks the level the project is read from. WBS depth 1 reads the
        // project from the header using its first segment. WBS depth 2 supports a header project
        // or one on the same entry row. WBS depth 3 supports a header project, one on the parent
        // entry row, or one on the same sub-entry row. Other combinations produce no check.
        for (ExtendedDataEntity extendedDataEntity : billList) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            for (Map<String, String> parameter : parameterlist) {
                // 获取wbs标识
                String[] wbsParameterSp = parameter.get("wbsnumber").split("\\.");
                // 获取项目标识
                String[] projectParameterSp = parameter.get("projectnumber").split("\\.");
                // 解析之后wbs和项目还是直接获取id的话，需要单独处理。（wbs是一级字段的情况下）
                if (wbsParameterSp.length == 1) {
                    // 获取wbs内码
                    Long wbsid = data.getLong(wbsParameterSp[0] + ".id");
                    // A zero id means the WBS field is empty; that pair is skipped with no log and
                    // no message.
                    if (wbsid != null && wbsid != 0) {
                        // 获取项目内码
                        Long projectId = data.getLong(projectParameterSp[0] + ".id");
                        // equals fails when bd_wbs links the WBS to another project or has no row
                        // for it. Example: bd_wbs maps WBS 101 to project 7 while the bill holds
                        // project 8, which gives one error naming both numbers.
                        if (!projectId.equals(wbsProjectMap.get(wbsid))) {
                            // 如果wbs和项目不对应，则加入校验不通过的日志
                            this.addLog(extendedDataEntity,
                                    data.getString(projectParameterSp[0] + ".number"),
                                    data.getLong(projectParameterSp[0] + ".id"),
                                    data.getString(wbsParameterSp[0] + ".number"),
                                    data.getLong(wbsParameterSp[0] + ".id"),
                                    false);
                            // 添加校验不通过的校验信息。
                            this.addErrorMessage(extendedDataEntity, data.getString(projectParameterSp[0] + ".number"), data.getString(wbsParameterSp[0] + ".number"));
                        } else {
                            // 如果wbs和项目对应，则加入校验通过的日志
                            this.addLog(extendedDataEntity,
                                    data.getString(projectParameterSp[0] + ".number"),
                                    data.getLong(projectParameterSp[0] + ".id"),
                                    data.getString(wbsParameterSp[0] + ".number"),
                                    data.getLong(wbsParameterSp[0] + ".id"),
                                    true);
                        }
                    }
                } else if (wbsParameterSp.length == 2) {
                    // wbs字段属于二级表字段
                    DynamicObjectCollection entryentity = data.getDynamicObjectCollection(wbsParameterSp[0]);
                    // Each entry row is compared on its own, so one bill can collect a separate
                    // message for every mismatched row.
                    for (DynamicObject dynamicObject : entryentity) {
                        // 获取wbs内码
                        Long wbsid = dynamicObject.getLong(wbsParameterSp[1] + ".id");
                        if (wbsid != null && wbsid != 0) {
                            // 项目字段属于一级字段的情况
                            if (projectParameterSp.length == 1) {
                                // 获取项目内码
                                Long projectId = data.getLong(projectParameterSp[0] + ".id");
                                if (!projectId.equals(wbsProjectMap.get(wbsid))) {
                                    // 如果wbs和项目不对应，则加入校验不通过的日志
                                    this.addLog(extendedDataEntity,
                                            data.getString(projectParameterSp[0] + ".number"),
                                            data.getLong(projectParameterSp[0] + ".id"),
                                            dynamicObject.getString(wbsParameterSp[1] + ".number"),
                                            dynamicObject.getLong(wbsParameterSp[1] + ".id"),
                                            false);
                                    // 添加校验不通过的校验信息
                                    this.addErrorMessage(extendedDataEntity, data.getString(projectParameterSp[0] + ".number"), dynamicObject.getString(wbsParameterSp[1] + ".number"));
                                } else {
                                    // 如果wbs和项目对应，则加入校验通过的日志
                                    this.addLog(extendedDataEntity,
                                            data.getString(projectParameterSp[0] + ".number"),
                                            data.getLong(projectParameterSp[0] + ".id"),
                                            dynamicObject.getString(wbsParameterSp[1] + ".number"),
                                            dynamicObject.getLong(wbsParameterSp[1] + ".id"),
                                            true);
                                }
                            } else if (projectParameterSp.length == 2) {
                                // 项目字段属于二级表字段
                                // 获取项目内码
                                Long projectId = dynamicObject.getLong(projectParameterSp[1] + ".id");
                                // With a two-segment project path, only its field segment is read,
                                // from the same row as the WBS. Example: "entry.project" with
                                // "entry.wbs" compares the two fields of each row.
                                if (!projectId.equals(wbsProjectMap.get(wbsid))) {
                                    // 如果wbs和项目不对应，则加入校验不通过的日志
                                    this.addLog(extendedDataEntity,
                                            dynamicObject.getString(projectParameterSp[1] + ".number"),
                                            dynamicObject.getLong(projectParameterSp[1] + ".id"),
                                            dynamicObject.getString(wbsParameterSp[1] + ".number"),
                                            dynamicObject.getLong(wbsParameterSp[1] + ".id"),
                                            false);
                                    // 添加校验不通过的校验信息
                                    this.addErrorMessage(extendedDataEntity, dynamicObject.getString(projectParameterSp[1] + ".number"), dynamicObject.getString(wbsParameterSp[1] + ".number"));
                                } else {
                                    // 如果wbs和项目对应，则加入校验通过的日志
                                    this.addLog(extendedDataEntity,
                                            dynamicObject.getString(projectParameterSp[1] + ".number"),
                                            dynamicObject.getLong(projectParameterSp[1] + ".id"),
                                            dynamicObject.getString(wbsParameterSp[1] + ".number"),
                                            dynamicObject.getLong(wbsParameterSp[1] + ".id"),
                                            true);
                                }
                            }

                        }
                    }
                } else if (wbsParameterSp.length == 3) {
                    // wbs属于三级字段
                    DynamicObjectCollection entryentity = data.getDynamicObjectCollection(wbsParameterSp[0]);
                    // Walks entry rows, then their sub-entry rows; only sub-rows hold the WBS for
                    // a three-segment path.
                    for (DynamicObject entry2dynamicObject : entryentity) {
                        DynamicObjectCollection entry3dynamicObjectColl = entry2dynamicObject.getDynamicObjectCollection(wbsParameterSp[1]);
                        for (DynamicObject entry3dynamicObject : entry3dynamicObjectColl) {
                            // 获取wbs内码
                            Long wbsid = entry3dynamicObject.getLong(wbsParameterSp[2] + ".id");
                            if (wbsid != null && wbsid != 0) {
                                // 如果项目属于一级字段
                                if (projectParameterSp.length == 1) {
                                    // 获取项目内码
                                    Long projectId = data.getLong(projectParameterSp[0] + ".id");
                                    if (!projectId.equals(wbsProjectMap.get(wbsid))) {
                                        // 如果wbs和项目不对应，则加入校验不通过的日志
                                        this.addLog(extendedDataEntity,
                                                data.getString(projectParameterSp[0] + ".number"),
                                                data.getLong(projectParameterSp[0] + ".id"),
                                                entry3dynamicObject.getString(wbsParameterSp[2] + ".number"),
                                                entry3dynamicObject.getLong(wbsParameterSp[2] + ".id"),
                                                false);
                                        // 添加校验不通过的校验信息
                                        this.addErrorMessage(extendedDataEntity, data.getString(projectParameterSp[0] + ".number"), entry3dynamicObject.getString(wbsParameterSp[2] + ".number"));
                                    } else {
                                        // 如果wbs和项目对应，则加入校验通过的日志
                                        this.addLog(extendedDataEntity,
                                                data.getString(projectParameterSp[0] + ".number"),
                                                data.getLong(projectParameterSp[0] + ".id"),
                                                entry3dynamicObject.getString(wbsParameterSp[2] + ".number"),
                                                entry3dynamicObject.getLong(wbsParameterSp[2] + ".id"),
                                                true);
                                    }
                                } else if (projectParameterSp.length == 2) {
                                    // 如果项目属于二级字段
                                    // 获取项目内码
                                    Long projectId = entry2dynamicObject.getLong(projectParameterSp[1] + ".id");
                                    // The project's field segment is read from the parent entry
                                    // row of the current sub-row, so all sub-rows under one entry
                                    // row share that project.
                                    if (!projectId.equals(wbsProjectMap.get(wbsid))) {
                                        // 如果wbs和项目不对应，则加入校验不通过的日志
                                        this.addLog(extendedDataEntity,
                                                entry2dynamicObject.getString(projectParameterSp[1] + ".number"),
                                                entry2dynamicObject.getLong(projectParameterSp[1] + ".id"),
                                                entry3dynamicObject.getString(wbsParameterSp[2] + ".number"),
                                                entry3dynamicObject.getLong(wbsParameterSp[2] + ".id"),
                                                false);
                                        // 添加校验不通过的校验信息
                                        this.addErrorMessage(extendedDataEntity, entry2dynamicObject.getString(projectParameterSp[1] + ".number"), entry3dynamicObject.getString(wbsParameterSp[2] + ".number"));
                                    } else {
                                        // 如果wbs和项目对应，则加入校验通过的日志
                                        this.addLog(extendedDataEntity,
                                                entry2dynamicObject.getString(projectParameterSp[1] + ".number"),
                                                entry2dynamicObject.getLong(projectParameterSp[1] + ".id"),
                                                entry3dynamicObject.getString(wbsParameterSp[2] + ".number"),
                                                entry3dynamicObject.getLong(wbsParameterSp[2] + ".id"),
                                                true);
                                    }
                                } else if (projectParameterSp.length == 3) {
                                    // 如果项目属于三级字段
                                    // 获取项目内码
                                    Long projectId = entry3dynamicObject.getLong(projectParameterSp[2] + ".id");
                                    // The project and the WBS are both read from the same
                                    // sub-entry row.
                                    if (!projectId.equals(wbsProjectMap.get(wbsid))) {
                                        // 如果wbs和项目不对应，则加入校验不通过的日志
                                        this.addLog(extendedDataEntity,
                                                entry3dynamicObject.getString(projectParameterSp[2] + ".number"),
                                                entry3dynamicObject.getLong(projectParameterSp[2] + ".id"),
                                                entry3dynamicObject.getString(wbsParameterSp[2] + ".number"),
                                                entry3dynamicObject.getLong(wbsParameterSp[2] + ".id"),
                                                false);
                                        // 添加校验不通过的校验信息
                                        this.addErrorMessage(extendedDataEntity, entry3dynamicObject.getString(projectParameterSp[2] + ".number"), entry3dynamicObject.getString(wbsParameterSp[2] + ".number"));
                                    } else {
                                        // 如果wbs和项目对应，则加入校验通过的日志
                                        this.addLog(extendedDataEntity,
                                                entry3dynamicObject.getString(projectParameterSp[2] + ".number"),
                                                entry3dynamicObject.getLong(projectParameterSp[2] + ".id"),
                                                entry3dynamicObject.getString(wbsParameterSp[2] + ".number"),
                                                entry3dynamicObject.getLong(wbsParameterSp[2] + ".id"),
                                                true);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 添加校验结果的日志
     *
     * @param extendedDataEntity
     * @param project
     * @param projectId
     * @param wbs
     * @param wbsId
     * @param success
     */
    private void addLog(ExtendedDataEntity extendedDataEntity, String project, Long projectId, String wbs, Long wbsId, boolean success) {
        // The outcome word is the sixth format argument. Both outcomes log at warn level, together
        // with the bill number and the project and WBS numbers and ids.
        String su = "faild";
        if (success) {
            su = "success";
        }
        logger.warn(String.format(
                ResManager
                        .loadKDString("单据“%1$s”中项目号“%2$s”“%3$s”和WBS号“%4$s”“%5$s”匹配%6$s，", "ProjectAndWbsValidator_2", "bos-ext-mmc", new Object[0]),
                extendedDataEntity.getBillNo(), project, projectId, wbs, wbsId, su));
    }

    /**
     * 添加校验失败信息
     *
     * @param extendedDataEntity
     * @param project
     * @param wbs
     */
    private void addErrorMessage(ExtendedDataEntity extendedDataEntity, String project, String wbs) {
        // The operation name fills the third placeholder, so the message names the operation being
        // refused. A null project number is shown as an empty string; the WBS number is passed as
        // is.
        String op = this.getOperationName();
        //项目号“%1$s”和WBS号“%2$s”不匹配，不允许%3$s。
        this.addMessage(extendedDataEntity, String.format(
                ResManager.loadKDString(
                        "项目号“%1$s”和WBS号“%2$s”不匹配，不允许%3$s。",
                        "ProjectAndWbsValidator_1",
                        "bos-ext-mmc", new Object[0]
                ), (project == null ? "" : project), wbs, op
        ));
    }

    /**
     * 获取wbs和项目对应关系，并放入map中
     *
     * @param wbsIds
     * @return
     */
    private Map<Long, Long> getwbsProjectMap(Set<Long> wbsIds) {
        // Sized to the number of ids, since each query row adds at most one entry.
        Map<Long, Long> wbsProjectMap = new HashMap<>(wbsIds.size());
        QFilter[] filters =
                {new QFilter("id", "in", wbsIds)};
        // A single "in" query over all collected ids, reading only the id and the linked project's
        // id.
        DynamicObjectCollection wbsDynCosll = QueryServiceHelper.query("bd_wbs", "id,project.id", filters);
        for (DynamicObject wbsDyn : wbsDynCosll) {
            wbsProjectMap.put(wbsDyn.getLong("id"), wbsDyn.getLong("project.id"));
        }
        return wbsProjectMap;
    }

    /**
     * 获取所有的wbs内码
     *
     * @param billList
     * @param wbsParameterSet
     * @return
     */
    private Set<Long> getwbsId(ExtendedDataEntity[] billList,
                               Set<String> wbsParameterSet) {
        // Uses the same depth-based traversal as checkWbsProject. Ids are not filtered here: empty
        // WBS fields also add their id, and the zero check in checkWbsProject skips them later.
        // The set merges duplicates across bills and rows.
        Set<Long> wbsIds = new HashSet<>(8);
        for (ExtendedDataEntity extendedDataEntity : billList) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            for (String wbsParameter : wbsParameterSet) {
                String[] wbsParameterSp = wbsParameter.split("\\.");
                // 不属于可计算的字段（不可计算字段是可以直接获取id的字段）。
                if (wbsParameterSp.length == 1) {
                    // For a header field, the id is read through the reference's id property
                    // directly on the bill.
                    wbsIds.add(data.getLong(wbsParameter + ".id"));
                } else if (wbsParameterSp.length == 2) {
                    DynamicObjectCollection entryentity = data.getDynamicObjectCollection(wbsParameterSp[0]);
                    for (DynamicObject dynamicObject : entryentity) {
                        wbsIds.add(dynamicObject.getLong(wbsParameterSp[1] + ".id"));
                    }
                } else if (wbsParameterSp.length == 3) {
                    // For a three-segment path, the id is read from every sub-entry row under
                    // every entry row.
                    DynamicObjectCollection entryentity = data.getDynamicObjectCollection(wbsParameterSp[0]);
                    for (DynamicObject entry2dynamicObject : entryentity) {
                        DynamicObjectCollection entry3dynamicObjectColl = entry2dynamicObject.getDynamicObjectCollection(wbsParameterSp[1]);
                        for (DynamicObject entry3dynamicObject : entry3dynamicObjectColl) {
                            // 获取wbs内码
                            wbsIds.add(entry3dynamicObject.getLong(wbsParameterSp[2] + ".id"));
                        }
                    }
                }
            }
        }
        return wbsIds;
    }

}
