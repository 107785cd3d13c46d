/*
 * Writes a voucher status back onto source bills in bulk. writeBack looks up the bill entity's
 * table alias from metadata and pairs each bill id with a status value: the enable status for
 * Create or Submit, the disable status for Delete. It then sends parameterised UPDATE batches over
 * a route and column that subclasses supply through the four abstract getters. Other operations
 * change nothing, and validate always returns null.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractDapWriteBackImpl implements IDapWriteBackBatch, IDapValidator {

  private static final Log log = LogFactory.getLog(AbstractDapWriteBackImpl.class);

  /**
   * 根据凭证操作批量反写单据的凭证状态
   */
  @Override
  @SdkDeprecated
  public void writeBack(VoucherOperation operation, String billEntityNumber,
      Map<Long, Voucher> billToVch) {
    MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
    Set<Long> keySet = billToVch.keySet();
    log.info("AbstractDapWriteBackImpl#keySet:" + keySet);

    // Create and Submit share this branch; any operation other than Create, Submit or Delete skips
    // both branches and updates no rows.
    if (VoucherOperation.Create == operation || VoucherOperation.Submit == operation) {
      log.info("AbstractDapWriteBackImpl#开始执行生成凭证反写:" + operation);
      Object vchStatusField = getVchEnableStatus();
      List<Object[]> params = new ArrayList<>(billToVch.size());
      for (Long me : keySet) {
        Object[] param = new Object[] {vchStatusField, me};
        params.add(param);
        // Flushes at 10000 rows so that no single batch grows past that size; for example, 25000
        // bill ids give two full batches here and a final batch of 5000 below. Clearing the list
        // lets it be reused for the next chunk.
        if (params.size() >= 10000) {
          log.info("AbstractDapWriteBackImpl#开始执行生成凭证反写SQL");
          log.info("AbstractDapWriteBackImpl#mt.getAlias()" + mt.getAlias());
          log.info("AbstractDapWriteBackImpl#mt.getVchStatusField()" + getVchStatusField());
          // The table alias and the column name are concatenated into the SQL text, and only the
          // status and the id are bound; each parameter row sets the column to the status where
          // fid equals the bill id.
          batchExecuteSql(getDBRoute(),
              "update " + mt.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?",
              params);
          log.info("AbstractDapWriteBackImpl#结束执行生成凭证反写SQL");
          params.clear();
        }
      }
      log.info("AbstractDapWriteBackImpl#最后#开始执行生成凭证反写SQL");
      log.info("AbstractDapWriteBackImpl#最后#mt.getAlias()" + mt.getAlias());
      log.info("AbstractDapWriteBackImpl#最后#mt.getVchStatusField()" + getVchStatusField());
      // Needed because an empty map, or an id count that is an exact multiple of 10000, leaves no
      // rows to send.
      if (params.size() > 0) {
        batchExecuteSql(getDBRoute(),
            "update " + mt.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?",
            params);
      }
      log.info("AbstractDapWriteBackImpl#最后#结束执行生成凭证反写SQL");

    } else if (VoucherOperation.Delete == operation) {
      log.info("AbstractDapWriteBackImpl#开始执行删除凭证反写:" + operation);
      Object vchDisableStatus = getVchDisableStatus();
      List<Object[]> params = new ArrayList<>(billToVch.size());
      for (Long me : keySet) {
        Object[] param = new Object[] {vchDisableStatus, me};
        params.add(param);
        if (params.size() >= 10000) {
          log.info("AbstractDapWriteBackImpl#开始执行删除凭证反写SQL");
          log.info("AbstractDapWriteBackImpl#mt.getAlias()" + mt.getAlias());
          log.info("AbstractDapWriteBackImpl#mt.getVchStatusField()" + getVchStatusField());
          batchExecuteSql(getDBRoute(),
              "update " + mt.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?",
              params);
          params.clear();
          log.info("AbstractDapWriteBackImpl#结束执行删除凭证反写SQL");
        }
      }
      log.info("AbstractDapWriteBackImpl#最后#开始执行删除凭证反写SQL");
      log.info("AbstractDapWriteBackImpl#最后#mt.getAlias()" + mt.getAlias());
      log.info("AbstractDapWriteBackImpl#最后#mt.getVchStatusField()" + getVchStatusField());

      if (params.size() > 0) {
        batchExecuteSql(getDBRoute(),
            "update " + mt.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?",
            params);
      }
      log.info("AbstractDapWriteBackImpl#最后#结束执行删除凭证反写SQL");

    }
  }

  // 批处理
  private static void batchExecuteSql(DBRoute db, String sql, List<Object[]> params) {
    DB.executeBatch(db, sql, params);
  }

  @Override
  @SdkDeprecated
  public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber,
      Map<Long, Voucher> billToVch) {
    // Always returns null, so this base class produces no error map.
    return null;
  }

  /**
   * Route used for every UPDATE batch issued by writeBack.
   */
  protected abstract DBRoute getDBRoute();

  /**
   * Column name that is inserted verbatim into the UPDATE statement.
   */
  protected abstract String getVchStatusField();

  /**
   * Value written for Create and Submit.
   */
  protected abstract Object getVchEnableStatus();

  /**
   * Value written for Delete.
   */
  protected abstract Object getVchDisableStatus();



}
