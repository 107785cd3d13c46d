/*
 * Looks up an app's book registration and copies it into a BookRegisterInfo. The row in
 * bd_accountbookregister is found by turning the app number into its app id. The registration says
 * which entity holds the books and which fields carry the org and book type, both on that book
 * entity and on the close entity. It also gives the close entity, the close operation key and
 * whether validation runs before the transaction. BookDAO uses it to decide where books are read
 * from.
 */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Reads the book registration of an app from bd_accountbookregister, whose "bizapp" holds the
 * app's id.
 */
public class BookRegisterService {

    /**
     * queryByBizApp reads each of these column names back by the same name, so the two lists must
     * change together.
     */
    private static final String FIELDS = "orgfieldid,booktypefieldid,bookentityid,bookorgfieldid,"
            + "bookbooktypefieldid,closeentityid,closeopkey,validatebeforetx";

    public static BookRegisterInfo queryByBizApp(String bizAppNumber) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(bizAppNumber);
        DynamicObject row = QueryServiceHelper.queryOne("bd_accountbookregister", FIELDS,
                new QFilter("bizapp", "=", appId).toArray());
        // An app without a registration row gets a business error that names the app number, never
        // a null result.
        if (row == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("应用“%s”未注册账簿。",
                    "BookRegisterService_0", "bos-ext-fi"), bizAppNumber));
        }
        BookRegisterInfo info = new BookRegisterInfo();
        info.setBizApp(bizAppNumber);
        info.setOrgFieldOnCloseEntity(row.getString("orgfieldid"));
        info.setBookTypeFieldOnCloseEntity(row.getString("booktypefieldid"));
        info.setBookEntityId(row.getString("bookentityid"));
        info.setOrgFieldOnBookEntity(row.getString("bookorgfieldid"));
        info.setBookTypeFieldOnBookEntity(row.getString("bookbooktypefieldid"));
        info.setCloseEntityOfCloseOp(row.getString("closeentityid"));
        info.setCloseOperationKey(row.getString("closeopkey"));
        info.setValidateBeforeTX(row.getBoolean("validatebeforetx"));
        return info;
    }
}
