/*
 * Reads the books of a set of orgs for one app and indexes them by org id and book type id. The
 * app's book registration picks the entity to read. It is the registered book entity when there is
 * one, else the entity the close operation runs on, each with its own org and book type field
 * names. The entity's metadata decides whether the period type comes from the entity or from its
 * current period, and whether a start period is read at all.
 */
package kd.bos.ext.fi.gl.dao;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Reads an app's books: from its registered book entity, or, when it registers none, from the
 * entity its close operation runs on.
 */
public class BookDAO {

    /**
     * The books of the given orgs (and book type, when not null), by org and book type (0 when the
     * app has no book type field).
     */
    public Table<Long, Long, BookVO> query(String bizAppNumber, List<Long> orgIds, Long bookTypeId) {
        BookRegisterInfo info = BookRegisterService.queryByBizApp(bizAppNumber);
        // An empty book entity id means the app registers no book entity, so the close entity and
        // its field names are used for all three values.
        boolean onBook = StringUtils.isNotEmpty(info.getBookEntityId());
        String entity = onBook ? info.getBookEntityId() : info.getCloseEntityOfCloseOp();
        String orgField = onBook ? info.getOrgFieldOnBookEntity() : info.getOrgFieldOnCloseEntity();
        String bookTypeField = onBook ? info.getBookTypeFieldOnBookEntity() : info.getBookTypeFieldOnCloseEntity();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // When the entity has no periodtype field, the period type of the book's current period is
        // selected instead. A missing startperiod field leaves the start period at 0.
        boolean hasPeriodType = type.getAllFields().containsKey("periodtype");
        boolean hasStartPeriod = type.getAllFields().containsKey("startperiod");

        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add(orgField + ".id org");
        // Apps without a book type field select no booktype column, and each of their books is
        // stored under book type 0.
        if (StringUtils.isNotEmpty(bookTypeField)) {
            fields.add(bookTypeField + ".id booktype");
        }
        fields.add("curperiod.id curperiod");
        fields.add((hasPeriodType ? "periodtype.id" : "curperiod.periodtype.id") + " periodtype");
        if (hasStartPeriod) {
            fields.add("startperiod.id startperiod");
        }
        QFilter filter = new QFilter(orgField, "in", orgIds);
        // The book type filter applies only when the entity has a book type field. A null
        // bookTypeId returns every book type of the given orgs.
        if (bookTypeId != null && StringUtils.isNotEmpty(bookTypeField)) {
            filter.and(new QFilter(bookTypeField, "=", bookTypeId));
        }
        Table<Long, Long, BookVO> books = HashBasedTable.create();
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, String.join(",", fields),
                filter.toArray());
        for (DynamicObject row : rows) {
            BookVO book = new BookVO();
            book.setId(row.getLong("id"));
            book.setOrgId(row.getLong("org"));
            book.setBookTypeId(StringUtils.isEmpty(bookTypeField) ? 0L : row.getLong("booktype"));
            book.setCurPeriodId(row.getLong("curperiod"));
            book.setPeriodTypeId(row.getLong("periodtype"));
            book.setStartPeriodId(hasStartPeriod ? row.getLong("startperiod") : 0L);
            // A second row with the same org and book type replaces the first in the table, so
            // each pair keeps one book.
            books.put(book.getOrgId(), book.getBookTypeId(), book);
        }
        return books;
    }
}
