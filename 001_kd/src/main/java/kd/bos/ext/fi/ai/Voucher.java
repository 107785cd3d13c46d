/*
 * Serializable value bean for a voucher's id, voucher number and reoper string. It has plain
 * getters and setters that store and return values as given, with no checks.
 */
package kd.bos.ext.fi.ai;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
* 凭证实体bean
 * 
 */
@SdkPublic
public class Voucher implements Serializable{

    private static final long serialVersionUID = 2477910151974647215L;
    /**
     * ID
     */
    private long id;
    /**
     * 凭证编号
     */
    private String voucherNo;
    
    private String reoper;
    /**
     * 获取ID
     * @return ID
     */
    @SdkDeprecated
    public long getId() {
        // Both the id and voucher number getters are marked SdkDeprecated, while their setters are
        // not.
        return id;
    }
    /**
     * 设置ID
     * @param id ID
     */
    public void setId(long id) {
        this.id = id;
    }
    /**
     * 获取凭证编号
     * @return 凭证编号
     */
    @SdkDeprecated
    public String getVoucherNo() {
        return voucherNo;
    }
    /**
     * 设置凭证编号
     * @param voucherNo 凭证编号
     */
    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    /**
     * 获取再次执行的单据操作标识
     */
    public String getReoper() {
        return reoper;
    }

    /**
     * 设置再次执行的单据操作标识
     */
    public void setReoper(String reoper) {
        this.reoper = reoper;
    }

}
