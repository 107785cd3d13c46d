/*
 * Decides whether un-closing a period in a business book must also un-close related general ledger
 * books; this applies only to apps ap, ar and fa. It looks up the related book ids and keeps the
 * books whose GL close check item is enabled. It then builds the periods from the anti-closing
 * period up to the business book's current period, and checks them against each related book's
 * opened periods.
 */
package kd.bos.ext.fi.gl.service;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ext.fi.bd.service.BDPeriodService;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.gl.closeperiod.RelatedBookQueryServiceHelper;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.util.CollectionUtils;

public class GLClosePeriodService {

    /**
     * Check-item key passed to ClosePeriodCheckExecutor to test whether GL close checking is
     * enabled for a book's type and org.
     */
    private static final String BizSystemCloseStatus = "BizSystemCloseStatus";
    /**
     * App numbers are lower-cased before lookup, so "AP" also matches.
     */
    private static final Set<String> CHECK_GL_CLOSED_APPS = Collections.unmodifiableSet(
            Sets.newHashSet("ap", "ar", "fa"));

    /**
     * 判断业务应用关联的账簿是否结账
     *
     * @param bizAppNumber      业务应用编码
     * @param bizBook           业务账簿
     * @param antiClosingPeriod 反结账期间
     *
     * @return 本次反结账是否需要总账关联的账簿同步反结账，-> 是否关联的总账的账簿有已经结账但不属于本次反结账的期间
     */
    public static boolean isRelatedAccountBookClosed(String bizAppNumber, BookVO bizBook,
                                                     Long antiClosingPeriod) {
        if (bizAppNumber==null||bizBook==null||antiClosingPeriod==null) {
            throw new IllegalArgumentException("Param cannot be empty. ");
        }
        //1.是否需要判断总账反结账
        if (!CHECK_GL_CLOSED_APPS.contains(bizAppNumber.toLowerCase())) {
            return false;
        }

        //2.查询账务核算共享档案-账簿关联关系
        Set<Long> relatedAccountBookIds = RelatedBookQueryServiceHelper.getRelatedAccountBookIds(
                bizAppNumber, bizBook);
        if (CollectionUtils.isEmpty(relatedAccountBookIds)) {
            return false;
        }

        //3.查询已经启用总账结账的账簿
        List<BookVO> accountBooks = GLAccountBookService.getAccountBooksByIds(relatedAccountBookIds);
        List<BookVO> enabledAccountBooks = accountBooks.stream()
                .filter(x -> ClosePeriodCheckExecutor.isCheckItemEnable("gl",
                        String.valueOf(x.getBookTypeId()), x.getOrgId(),
                        BizSystemCloseStatus))
                .collect(Collectors.toList());
        if (enabledAccountBooks.isEmpty()) {
            return false;
        }

        //4.查询关联账簿待检查期间(同步总账反结账)
        List<Long> periodIds = BDPeriodService.getPeriodIds(
                BDPeriodService.replacePeriodTypeId(antiClosingPeriod, bizBook.getPeriodTypeId()),
                bizBook.getCurPeriodId(),bizBook.getPeriodTypeId());

        //5.检查账簿的期间是否有结账，true-有未选中已结账期间
        for (BookVO accountBook : enabledAccountBooks) {
            // The period list was first mapped to the business book's period type. Opened periods
            // are looked up per org and book type, and periods are matched with comparePeriod
            // rather than by id equality.
            List<Long> openedPeriodIds = GLOpenedPeriodService.getOpenedPeriodIds(accountBook.getOrgId(),
                    accountBook.getBookTypeId());
            for (Long periodId : periodIds) {
                // A period is skipped when comparePeriod of the GL book's current period against
                // it is zero or negative. Only periods the GL book has moved past are checked.
                if (BDPeriodService.comparePeriod(accountBook.getCurPeriodId(), periodId) <= 0) {
                    continue;
                }
                // The first checked period missing from the opened list returns true, and an empty
                // list counts as missing. Example: periods [P1, P2], GL current period past both,
                // opened periods [P2]; P1 matches nothing, so the result is true.
                if (openedPeriodIds.isEmpty() || openedPeriodIds.stream().noneMatch(
                        x -> BDPeriodService.comparePeriod(x, periodId) == 0)) {
                    return true;
                }
            }
        }
        return false;
    }
}
