/*
 * Blocks the current operation for bills that already have a record in the aef_acelre table. It
 * first reads uploadway from aef_serviceconfig, and if there is no config row nothing is checked.
 * Archived bill ids are then gathered in one query, filtered by the given ids and by this entity's
 * key. Each matching bill gets an error that names the operation.
 */
package kd.bos.ext.fi.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据存在关联全量档案记录校验器
 */
public class HasArchivedValidator extends AbstractValidator {

    private static Log log = LogFactory.getLog(HasArchivedValidator.class);

    @Override
    public void validate() {
        log.info("执行{}是否已归档 校验", this.getEntityKey());
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            idSet.add(dataEntity.getDataEntity().getLong("id"));
        }

        // queryOne runs with no filter, so it reads a single config row. If several rows exist,
        // this code does not decide which one is returned.
        DynamicObject serviceconfig = QueryServiceHelper.queryOne("aef_serviceconfig", "uploadway", null);
        if (serviceconfig == null) {
            return;
        }
        String uploadway = serviceconfig.getString("uploadway");
        List<QFilter> filterList = new ArrayList<>();
        // Upload ways 3, 5 and 6 narrow the match to records of type 1. Under any other way, a
        // record of any type counts.
        if ("3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway)) {
            filterList.add(new QFilter("type", "=", "1"));
        }

        filterList.add(new QFilter("billid", QCP.in, idSet));
        filterList.add(new QFilter("billtype", QCP.equals, this.getEntityKey()));
        Set<Long> hasArchivedIds = new HashSet<>(8);
        // try-with-resources closes the DataSet even if reading the rows fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "aef_acelre", "billid",
            filterList.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                hasArchivedIds.add(row.getLong("billid"));
            }
        }
        if (hasArchivedIds.size() == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            if (hasArchivedIds.contains(id)) {
                String operationName = this.getOperationName();
                // When getOperationName returns the localized unknown-method text, a generic
                // phrase takes its place in the message. These keys reuse the HasVoucherValidator
                // resources.
                if (ResManager.loadKDString("未知方法", "HasVoucherValidator_0", "bos-ext-fi", new Object[0])
                    .equals(operationName)) {
                    operationName =
                        ResManager.loadKDString("执行该操作", "HasVoucherValidator_1", "bos-ext-fi", new Object[0]);
                }
                addMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("单据已经归档，不能%1$s。", "HasArchivedValidator_2", "bos-ext-fi", new Object[0]),
                        operationName),
                    ErrorLevel.Error);
            }
        }

    }
}
