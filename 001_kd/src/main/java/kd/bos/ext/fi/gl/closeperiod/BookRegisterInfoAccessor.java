/*
 * Wraps a BookRegisterInfo and reads close-entity values from a record through the field names it
 * registers. The organization id is read from "<org field>.id". The book type id is read from
 * "<book type field>.id" only when a book type field name is registered, and is 0 otherwise. A
 * single emptiness check on that field name drives both the Optional getter and the id getter.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * 封装获取业务账簿注册元数据中的配置的实例
 * */
public class BookRegisterInfoAccessor {
    private final BookRegisterInfo bookRegisterInfo;

    public BookRegisterInfoAccessor(BookRegisterInfo bookRegisterInfo) {
        this.bookRegisterInfo = bookRegisterInfo;
    }

    public BookRegisterInfo getBookRegisterInfo() {
        return bookRegisterInfo;
    }

    /**
     * 获取结账单据中组织ID
     * */
    public long getCloseOrgId(DynamicObject book) {
        // A null book fails at once with a NullPointerException carrying this message.
        return Objects.requireNonNull(book, "Book cannot be null. ")
                .getLong(this.bookRegisterInfo.getOrgFieldOnCloseEntity() + ".id");
    }

    /**
     * 结账单据中是否有账簿类型字段
     * */
    public boolean isBookTypeOnCloseEntity() {
        return StringUtils.isNotEmpty(this.bookRegisterInfo.getBookTypeFieldOnCloseEntity());
    }

    /**
     * 尝试获取结账单据中的账簿类型字段名称，如果有此字段，返回该字段名称；否则，返回空的Optional
     * */
    public Optional<String> tryGetBookTypeFieldOnCloseEntity() {
        return this.isBookTypeOnCloseEntity() ?
                Optional.of(this.bookRegisterInfo.getBookTypeFieldOnCloseEntity()) : Optional.empty();
    }

    /**
     * 获取结账单据中账簿类型ID
     * */
    public long getCloseBookTypeId(DynamicObject book) {
        // Without a registered book type field this returns 0 and never reads the book, so a null
        // book passes here.
        return this.isBookTypeOnCloseEntity() ? Objects.requireNonNull(book, "Book cannot be null. ")
                .getLong(this.bookRegisterInfo.getBookTypeFieldOnCloseEntity() + ".id") : 0L;
    }
}
