/*
 * Marks the bill entry rows whose fid values are the keys of the voucher map. A Create operation
 * sets the inherited voucher-status column to the enable status, a Delete sets it to the disable
 * status, and any other operation changes nothing. The table name comes from the bill entity's
 * metadata alias, and large key sets are written in several UPDATE statements.
 */
package kd.fi.ifm.writeback;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * <p>分录：凭证反写实现类，按分录表更新凭证状态字段</p>
 */
@Deprecated
public class DapVoucherWriteBackTransBill extends AbstractDapVoucherWriteBack {

	@Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> bosVoucher) {
		MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
		// Only the map keys are used; the Voucher values are never read.
		final Set<Long> keySet = bosVoucher.keySet();
		if (VoucherOperation.Create == operation) {
			int size = keySet.size();
			Set<Long> cache;
			int i;
			if (size > 10000) {
				cache = new HashSet<>(size);
				i = 0;
				// update in batches of 10000 ids
				for (Long me : keySet) {
					cache.add(me);
					// The i == size test flushes the final partial batch: with 25000 ids, updates
					// run after the 10000th, 20000th and 25000th id.
					if ((++i % 10000) == 0  || i == size) {
						DB.execute(getDBRoute(), "update " + getTable(mt) + " set " + getVchStatusField() + " = ?  where fid in (" + StringUtils.join(cache.toArray(), ',') + ")", new Object[]{getVchEnableStatus()});
						// Clearing after each flush keeps every statement to at most 10000 ids.
						cache.clear();
					}
				}
			} else {
				DB.execute(getDBRoute(), "update " + getTable(mt) + " set " + getVchStatusField() + " = ?  where fid in (" + StringUtils.join(keySet.toArray(), ',') + ")", new Object[]{getVchEnableStatus()});
			}
		} else if (VoucherOperation.Delete == operation) {
			int size = keySet.size();
			Set<Long> cache;
			int i;
			if (size > 10000) {
				cache = new HashSet<>(size);
				i = 0;
				// update in batches of 10000 ids
				for (Long me : keySet) {
					cache.add(me);
					// Same batching as the Create branch, only with the disable status.
					if ((++i % 10000) == 0 || i == size) {
						DB.execute(getDBRoute(), "update " + getTable(mt) + " set " + getVchStatusField() + " = ?  where fid in (" + StringUtils.join(cache.toArray(), ',') + ")", new Object[]{getVchDisableStatus()});
						cache.clear();
					}
				}
			} else {
				DB.execute(getDBRoute(), "update " + getTable(mt) + " set " + getVchStatusField() + " = ?  where fid in (" + StringUtils.join(keySet.toArray(), ',') + ")", new Object[]{getVchDisableStatus()});
			}
		}
	}

	// entry table: main table alias with "_e" suffix
	private String getTable(MainEntityType mt) {
		return mt.getAlias() + "_e";
	}
}
