/*
 * A plain mutable holder with no validation: its string fields start null and validateBeforeTX
 * starts false until set. It has no equals or hashCode, so two instances holding the same values
 * are not equal. The values are names and keys stored as strings and are never resolved here.
 */
package kd.bos.ext.fi.gl.closeperiod;

/**
 * How an app registers its books for close period (a row of bd_accountbookregister): the entity
 * its close operation runs on with that entity's org and book type fields, the app's own book
 * entity with its org and book type fields, and whether the close checks run before the
 * transaction.
 */
public class BookRegisterInfo {
    private String bizApp;
    /**
     * orgFieldOnCloseEntity and bookTypeFieldOnCloseEntity go with the entity in
     * closeEntityOfCloseOp.
     */
    private String orgFieldOnCloseEntity;
    private String bookTypeFieldOnCloseEntity;
    /**
     * bookEntityId goes with orgFieldOnBookEntity and bookTypeFieldOnBookEntity, just as the close
     * entity goes with its own two fields.
     */
    private String bookEntityId;
    private String orgFieldOnBookEntity;
    private String bookTypeFieldOnBookEntity;
    private String closeEntityOfCloseOp;
    private String closeOperationKey;
    /**
     * A primitive boolean, so an unset flag reads as false rather than null.
     */
    private boolean validateBeforeTX;

    /**
     * The app's number, e.g. "fa".
     */
    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public String getOrgFieldOnCloseEntity() {
        return orgFieldOnCloseEntity;
    }

    public void setOrgFieldOnCloseEntity(String orgFieldOnCloseEntity) {
        this.orgFieldOnCloseEntity = orgFieldOnCloseEntity;
    }

    public String getBookTypeFieldOnCloseEntity() {
        return bookTypeFieldOnCloseEntity;
    }

    public void setBookTypeFieldOnCloseEntity(String bookTypeFieldOnCloseEntity) {
        this.bookTypeFieldOnCloseEntity = bookTypeFieldOnCloseEntity;
    }

    public String getBookEntityId() {
        return bookEntityId;
    }

    public void setBookEntityId(String bookEntityId) {
        this.bookEntityId = bookEntityId;
    }

    public String getOrgFieldOnBookEntity() {
        return orgFieldOnBookEntity;
    }

    public void setOrgFieldOnBookEntity(String orgFieldOnBookEntity) {
        this.orgFieldOnBookEntity = orgFieldOnBookEntity;
    }

    public String getBookTypeFieldOnBookEntity() {
        return bookTypeFieldOnBookEntity;
    }

    public void setBookTypeFieldOnBookEntity(String bookTypeFieldOnBookEntity) {
        this.bookTypeFieldOnBookEntity = bookTypeFieldOnBookEntity;
    }

    public String getCloseEntityOfCloseOp() {
        return closeEntityOfCloseOp;
    }

    public void setCloseEntityOfCloseOp(String closeEntityOfCloseOp) {
        this.closeEntityOfCloseOp = closeEntityOfCloseOp;
    }

    public String getCloseOperationKey() {
        return closeOperationKey;
    }

    public void setCloseOperationKey(String closeOperationKey) {
        this.closeOperationKey = closeOperationKey;
    }

    public boolean isValidateBeforeTX() {
        return validateBeforeTX;
    }

    public void setValidateBeforeTX(boolean validateBeforeTX) {
        this.validateBeforeTX = validateBeforeTX;
    }

    @Override
    public String toString() {
        // Leaves out orgFieldOnBookEntity, bookTypeFieldOnBookEntity and closeOperationKey, so two
        // different registrations can print the same; closeEntityOfCloseOp is printed under the
        // label closeEntity.
        return "BookRegisterInfo{bizApp=" + bizApp + ", closeEntity=" + closeEntityOfCloseOp + ", org="
                + orgFieldOnCloseEntity + ", bookType=" + bookTypeFieldOnCloseEntity + ", bookEntity=" + bookEntityId
                + ", validateBeforeTX=" + validateBeforeTX + "}";
    }
}
