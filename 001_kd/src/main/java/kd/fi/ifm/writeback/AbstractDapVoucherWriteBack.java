/*
 * Fixes the voucher write-back settings that every subclass shares: the fi database route, the
 * fisvoucher flag field and the string values it is set to. The rest is left to the base class.
 */
package kd.fi.ifm.writeback;

import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;

/**
 * 资金单据的凭证反写：单据上的“已生成凭证”标识（fi 库，fisvoucher 字段，"1"/"0"）
 */
public abstract class AbstractDapVoucherWriteBack extends AbstractDapWriteBackImpl {

    @Override
    protected DBRoute getDBRoute() {
        return DBRoute.of("fi");
    }

    @Override
    protected String getVchStatusField() {
        return "fisvoucher";
    }

    @Override
    protected Object getVchEnableStatus() {
        return "1";
    }

    @Override
    protected Object getVchDisableStatus() {
        return "0";
    }
}
