/*
 * Loads account books by id from the cache and turns each one into a BookVO. It reads only the
 * org, book type, period type, start period, current period and end-of-initialization fields.
 */
package kd.bos.ext.fi.gl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

public class GLAccountBookService {
    public static List<BookVO> getAccountBooksByIds(Collection<Long> bookIds) {
        // Null or empty input returns an empty list without loading anything.
        if (CollectionUtils.isEmpty(bookIds)) {
            return new ArrayList<>(1);
        }
        return BusinessDataServiceHelper.loadFromCache(
                        bookIds.toArray(),
                        EntityMetadataCache.getSubDataEntityType(
                                "gl_accountbook",
                                Arrays.asList(
                                        "org.id",
                                        "bookstype.id",
                                        "periodtype.id",
                                        "startperiod.id",
                                        "curperiod.id","isendinit")))
                .values().stream().map(x -> {
                    BookVO book = new BookVO();
                    book.setOrgId(x.getLong("org.id"));
                    book.setBookTypeId(x.getLong("bookstype.id"));
                    book.setPeriodTypeId(x.getLong("periodtype.id"));
                    book.setStartPeriodId(x.getLong("startperiod.id"));
                    book.setCurPeriodId(x.getLong("curperiod.id"));
                    book.setEndInit(x.getBoolean("isendinit"));
                    return book;
                }).collect(Collectors.toList());

    }
}
