/*
 * Writes reversal results back onto bills of the named entity, given a map from bill id to
 * voucher.
 */
package kd.bos.ext.fi.ai;

import java.util.Map;

public interface IDapReverseWriteBackService {
    void writeBack(String billEntityNumber, Map<Long, Voucher> billToVch);
}
