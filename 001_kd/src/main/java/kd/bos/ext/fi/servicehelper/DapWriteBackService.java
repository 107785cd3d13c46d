/*
 * Both entry points create the named plugin afresh and turn the operation name into a
 * VoucherOperation. They rebuild each voucher from its JSON and pass the bill entity number
 * through unchanged.
 */
package kd.bos.ext.fi.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.ai.IDapValidator;
import kd.bos.ext.fi.ai.IDapWriteBackBatch;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * 凭证反写服务：在单据所在应用中，按类名运行单据类型配置的反写插件。凭证以单据 id 对应的 JSON 传入。
 */
public class DapWriteBackService {

    public void writeBack(String plugin, String operation, String billEntityNumber, Map<Long, String> billToVch) {
        ((IDapWriteBackBatch) newPlugin(plugin)).writeBack(VoucherOperation.getEnum(operation), billEntityNumber, vouchers(billToVch));
    }

    /**
     * The plugin must implement IDapValidator here, and IDapWriteBackBatch for writeBack; the map
     * the plugin returns is passed on as is.
     */
    public Map<Long, String> validate(String plugin, String operation, String billEntityNumber, Map<Long, String> billToVch) {
        return ((IDapValidator) newPlugin(plugin)).validate(VoucherOperation.getEnum(operation), billEntityNumber, vouchers(billToVch));
    }

    /**
     * The class needs a public no-argument constructor; a missing class or a failed construction
     * is rethrown unchecked.
     */
    private static Object newPlugin(String plugin) {
        try {
            return Class.forName(plugin).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<Long, Voucher> vouchers(Map<Long, String> billToVch) {
        Map<Long, Voucher> vouchers = new HashMap<>(billToVch.size());
        billToVch.forEach((billId, voucher) -> vouchers.put(billId, SerializationUtils.fromJsonString(voucher, Voucher.class)));
        return vouchers;
    }
}
