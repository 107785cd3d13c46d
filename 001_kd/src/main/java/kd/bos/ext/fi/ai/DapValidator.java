/*
 * Checks vouchers before an operation runs, and only looks at entities whose sourcetype is "4".
 * Depending on two option variables, it first flags merged vouchers or event vouchers. It then
 * reads tracker rows from t_ai_daptracker on the gl route and groups them into bill-id-to-voucher
 * maps per bill type. Each map is passed to DapVoucherUtil.validateBizBill with a Delete or Submit
 * operation, and any returned message is attached to the matching entity.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DapValidator extends AbstractValidator {

  public void validate() {
    // Both collections are keyed by voucher id; if the same id appears twice, vchs keeps the
    // entity seen last.
    Set<Long> ids = new HashSet<>();
    Map<Long, ExtendedDataEntity> vchs = new HashMap<>();
    // 收集来源类型为 4 的凭证ID
    for (ExtendedDataEntity entity : dataEntities) {
      DynamicObject v = entity.getDataEntity();
      if (!"4".equals(v.getString("sourcetype"))) {
        continue;
      }
      ids.add(v.getLong("id"));
      vchs.put(v.getLong("id"), entity);
    }
    // With no source-type-4 vouchers, no lookup or query is made at all.
    if (ids.isEmpty()) {
      return;
    }
    Boolean isNotValidatorEventVoucher = false;
    Boolean isValidatorNotMergeVoucher = false;
    Map<String, String> variables = getOption().getVariables();
    // Values are parsed with Boolean.valueOf, so anything other than "true" (in any case) counts
    // as false.
    if (variables.containsKey("source_of_bill_operation")) {
      isNotValidatorEventVoucher = Boolean.valueOf(variables.get("source_of_bill_operation"));
    }

    if (variables.containsKey("source_of_bill")) {
      isValidatorNotMergeVoucher = Boolean.valueOf(variables.get("source_of_bill"));
    }

    // 业务激活了事件凭证流向总账，不验证流向总账凭证数据
    if (!isNotValidatorEventVoucher) {

      // Only one of the two checks runs: the merge check when source_of_bill is true, otherwise
      // the event-voucher check.
      if (isValidatorNotMergeVoucher) {
        // 业务激活了不允许合单，则判断当前选择的凭证单据是否存在多笔来源单据
        Set<Long> duplicateVchIds = DapVoucherUtil.queryMergeVoucherIds(ids);
        if (!duplicateVchIds.isEmpty()) {
          for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject v = entity.getDataEntity();

            if (duplicateVchIds.contains(v.getLong("id"))) {
              addErrorMessage(entity,
                  ResManager.loadKDString("单据存在多张凭证，暂不支持从凭证列表删除凭证。", "DapValidator_02",
                      "bos-ext-fi", new Object[0]));
            }
          }
        }

      } else {

        // 判断当前待删除的凭证数据是否存在事件凭证
        Set<Long> voucherIdSet = DapVoucherUtil.getVoucherIdsByVoucherIdSet(ids);
        if (!voucherIdSet.isEmpty()) {
          for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject v = entity.getDataEntity();

            if (voucherIdSet.contains(v.getLong("id"))) {
              addErrorMessage(entity,
                  ResManager.loadKDString("事件生成的总账凭证，不允许在总账删除，请在单据列表操作。",
                      "DapValidator_01", "bos-ext-fi", new Object[0]));
            }
          }
        }
      }

    }

    // The ids are Longs, so the joined text is a comma-separated list of numbers that is inlined
    // into the IN clause.
    String joinids = StringUtils.join(ids.toArray(), ',');
    Map<String, List<Map<Long, Voucher>>> map =
        DB.query(DBRoute.of("gl"),
            "select fvoucherid,fbilltype,fsourcebillid"
                + " from t_ai_daptracker"
                + " where fvoucherid in (" + joinids + ")",
            new Object[] {},
            e -> {
              // Maps each bill type to a list of maps; within any one map, a bill id appears at
              // most once.
              Map<String, List<Map<Long, Voucher>>> result = new HashMap<>(8);
              while (e.next()) {
                String billEntityNumber = e.getString("fbilltype");
                Long billID = e.getLong("fsourcebillid");
                Long voucherId = e.getLong("fvoucherid");
                List<Map<Long, Voucher>> mapList =
                    result.computeIfAbsent(billEntityNumber, key -> new ArrayList<>());
                Voucher vch = new Voucher();
                vch.setId(voucherId);
                Boolean dataDone = false;
                // Places the voucher in the first map that lacks this bill id, or else in a new
                // map appended to the list. For example, rows (A, bill 1, v10), (A, bill 1, v11)
                // and (A, bill 2, v12) become [{1:v10, 2:v12}, {1:v11}], so no voucher overwrites
                // another one for the same bill.
                for (int i = 0; i < mapList.size(); i++) {
                  Map<Long, Voucher> longVoucherMap = mapList.get(i);
                  if (!longVoucherMap.containsKey(billID)) {
                    longVoucherMap.put(billID, vch);
                    dataDone = true;
                    break;
                  }
                }
                if (!dataDone) {
                  Map<Long, Voucher> appendMap = new HashMap<>(16);
                  appendMap.put(billID, vch);
                  mapList.add(appendMap);
                }
              }
              return result;
            });

    // For operate keys other than delete or submit, operation stays null and is passed on as null.
    VoucherOperation operation = null;
    if (getOperateKey().equalsIgnoreCase("delete")) {
      operation = VoucherOperation.Delete;
    } else if (getOperateKey().equalsIgnoreCase("submit")) {
      operation = VoucherOperation.Submit;
    }
    for (Map.Entry<String, List<Map<Long, Voucher>>> entry : map.entrySet()) {
      for (Map<Long, Voucher> newData : entry.getValue()) {
        Map<Long, String> errors =
            DapVoucherUtil.validateBizBill(operation, entry.getKey(), newData);
        // A null result means no errors. Each error key is looked up in vchs, the voucher-id map
        // built above, to find the entity that gets the message.
        if (errors != null) {
          errors.entrySet()
              .forEach(e -> addErrorMessage(vchs.get(e.getKey()), e.getValue()));
        }
      }
    }
  }
}
