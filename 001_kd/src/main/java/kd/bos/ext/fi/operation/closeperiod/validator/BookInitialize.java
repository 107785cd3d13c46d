/*
 * Fills the shared closeDataTable that ClosePeriodCheckItemValidator and IntellCheckValidator
 * later read, keyed by org id and book type id. It loads the books of every row's org in one
 * query. It then stores a CloseData built from each row's book, which starts from the book's
 * current period. A row without a book, or whose book has no current period, gets an error and no
 * entry, and the other validators skip rows without an entry.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;

/**
 * 结账账簿初始化
 * <p>Finds the book of every row (by its org and book type) and records its close data, starting
 * from the book's current period; a row without a book, or whose book has no current period,
 * fails.</p>
 */
public class BookInitialize extends AbstractClosePeriodValidator {

    /**
     * Written here and read by the other close validators through the same org and book type keys.
     */
    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    public BookInitialize(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    @Override
    public void doValidate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Distinct org ids let one BookDAO query cover every row. The null book type asks for
        // every book type of those orgs.
        List<Long> orgIds = Arrays.stream(dataEntities)
                .map(x -> getBookRegisterInfoAccessor().getCloseOrgId(x.getDataEntity()))
                .distinct().collect(Collectors.toList());
        Table<Long, Long, BookVO> books = BookDAOFactory.getBookDAO(getAppNumber()).query(getAppNumber(), orgIds, null);
        String orgProp = getBookRegisterInfo().getOrgFieldOnCloseEntity();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long orgId = getBookRegisterInfoAccessor().getCloseOrgId(dataEntity.getDataEntity());
            long bookTypeId = getBookRegisterInfoAccessor().getCloseBookTypeId(dataEntity.getDataEntity());
            // The lookup matches only when the row's book type id equals the key BookDAO stored,
            // which is 0 for apps without a book type field.
            BookVO book = books.get(orgId, bookTypeId);
            if (book == null) {
                // The message names the org through the name of the row's own org field.
                addFlatError(dataEntity, orgId, bookTypeId, ResManager.loadKDString("组织“%1$s”对应的“账簿”不存在。",
                        "BookInitialize_0", "bos-ext-fi", dataEntity.getDataEntity().getString(orgProp + ".name")));
            } else if (book.getCurPeriodId() <= 0) {
                addFlatError(dataEntity, orgId, bookTypeId, ResManager.loadKDString("“账簿”未设置“当前期间”。",
                        "BookInitialize_1", "bos-ext-fi"));
            } else {
                closeDataTable.put(orgId, bookTypeId, new ClosePeriodService.CloseData(book));
            }
        }
    }
}
