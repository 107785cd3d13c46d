/*
 * Links business-application books with general-ledger account books (gl_accountbook). An enabled
 * GL book refers to business apps either through b_entry rows, which hold the app and related book
 * ids, or through o_entry rows, which hold the app and related org ids. queryGlAccountBook goes
 * from a business book or org to GL book ids. queryAllBizAccountBook goes from a GL book to the
 * app-to-ids map. getRelatedAccountBookIds reads the app's registration and lets a factory choose
 * one of three getters. The two book-based getters first find the business book record, then
 * search by book only.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 业务账簿和总账账簿关联关系查询工具类
 * */
public class RelatedBookQueryServiceHelper {

    /**
     * 已业务应用应用ID查询配置业务账簿的总账账簿
     *
     * @param appNumId 业务应用ID
     * @param bizAccountBookId 账簿ID
     * @param bizOrgId 账簿组织ID
     * */
    public static Set<Long> queryGlAccountBook(String appNumId, long bizAccountBookId, long bizOrgId) {

        // A book id of 0 or less skips the book search; for example (app, 0, 42) goes straight to
        // the org search.
        if ( bizAccountBookId > 0 ) {
            QFilter qFilter = new QFilter("b_entry.b_app", QCP.equals, appNumId);
            qFilter.and(new QFilter("b_entry.b_relatebook.fbasedataid", QCP.equals, bizAccountBookId));
            qFilter.and(new QFilter("enable", QCP.equals, "1")); // 启用状态

            DynamicObjectCollection glAccountCols = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[]{qFilter});
            // A book match returns at once, so the org search runs only when the book search finds
            // nothing, and the two results are never merged.
            if ( glAccountCols != null && !glAccountCols.isEmpty() ) {
                return glAccountCols.stream()
                        .map(r -> r.getLong("id"))
                        .collect(Collectors.toSet());
            }
        }

        if ( bizOrgId > 0 ) {
            QFilter qFilter = new QFilter("o_entry.o_app", QCP.equals, appNumId);
            qFilter.and(new QFilter("o_entry.o_relateorg.fbasedataid", QCP.equals, bizOrgId));
            qFilter.and(new QFilter("enable", QCP.equals, "1")); // 启用状态

            DynamicObjectCollection glAccountCols = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[]{qFilter});
            if ( glAccountCols != null && !glAccountCols.isEmpty() ) {
                return glAccountCols.stream()
                        .map(r -> r.getLong("id"))
                        .collect(Collectors.toSet());
            }
        }

        // No match gives an empty set, never null.
        return new HashSet<>();
    }

    /**
     * 根据总账账簿查询所有业务应用以及对应的业务账簿或组织
     *
     * @param glAccountBook 总账账簿ID
     *
     * @return 业务应用编码与对应业务账簿或组织ID的映射
     * */
    public static Map<String, List<Long>> queryAllBizAccountBook(long glAccountBook) {
        Map<String, List<Long>> resultMap = new HashMap<>();

        QFilter qFilter = new QFilter("id", QCP.equals, glAccountBook);
        DynamicObject accountbook = BusinessDataServiceHelper.loadSingle("gl_accountbook", new QFilter[] { qFilter });
        // An unknown GL book id gives an empty map.
        if ( accountbook == null ) return resultMap;

        DynamicObjectCollection bEntry = accountbook.getDynamicObjectCollection("b_entry");
        for ( DynamicObject row : bEntry ) {
            DynamicObject bApp = row.getDynamicObject("b_app");
            // Rows without an app are skipped, so they add no key.
            if ( bApp == null ) continue;

            DynamicObjectCollection relBookCols = row.getDynamicObjectCollection("b_relatebook");
            // Each multi-select row gives its base-data id through fbasedataid_id.
            List<Long> bookList = relBookCols.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
            resultMap.put(bApp.getString("number"), bookList);
        }

        DynamicObjectCollection oEntry = accountbook.getDynamicObjectCollection("o_entry");
        // 按组织关联的业务应用
        for ( DynamicObject row : oEntry ) {
            DynamicObject oApp = row.getDynamicObject("o_app");
            if ( oApp == null ) continue;

            DynamicObjectCollection relOrgCols = row.getDynamicObjectCollection("o_relateorg");
            List<Long> orgList = relOrgCols.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
            // put replaces any earlier list, so an app listed in both b_entry and o_entry ends up
            // with its org ids, not its book ids.
            resultMap.put(oApp.getString("number"), orgList);
        }

        return resultMap;
    }


    /**
     * 查询总账账簿ID<br/>
     *
     * */
    public static Set<Long> getRelatedAccountBookIds(String bizAppNumber, BookVO bizBook) {
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizAppNumber);
        // The getter is chosen from the registration, and it gets the business book's org and book
        // type ids.
        return GLAccountBookGetterFactory.getAccountBookGetter(bookRegisterInfo).getGLAccountBook(bookRegisterInfo, bizBook.getOrgId(), bizBook.getBookTypeId());
    }

    /**
     * 总账账簿获取器接口
     * */
    private interface IGLAccountBookGetter {
        /**
         * 根据业务账簿注册信息、业务账簿的组织和账簿类型查询总账查询账簿
         * */
        Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId);
    }


    /**
     * 如果业务账簿实体在元数据中注册为空，则按原有逻辑，按组织查询
     * */
    private static class GetAccountBookByBizOrg implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // Passing 0 as the book id forces the org-only search, and the registered app number
            // is turned into an app id first.
            return queryGlAccountBook(BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), 0, bizOrgId);
        }
    }

    /**
     * 如果业务账簿实体在元数据中注册，并且账簿类型字段为空，则按账簿组织查询
     * */
    private static class GetAccountBookByBizBookWithoutBookType implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // Finds the business book whose registered org field equals the org; the book type id
            // is not used by this getter.
            DynamicObject bizBook = BusinessDataServiceHelper.loadSingle(bookRegisterInfo.getBookEntityId(),
                    "id", new QFilter(bookRegisterInfo.getOrgFieldOnBookEntity(), QCP.equals, bizOrgId).toArray());
            if ( bizBook == null ) return Collections.emptySet();
            // Passing 0 as the org id means only the book search runs with the found book's key.
            return queryGlAccountBook(BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), (Long) bizBook.getPkValue(), 0);
        }
    }

    /**
     *  如果业务账簿在元数据中注册，并且账簿类型字段不为空，按账簿组织和账簿类型查询
     * */
    private static class GetAccountBookByBizBook implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // Same as the getter above, with an added filter on the registered book type field.
            DynamicObject bizBook = BusinessDataServiceHelper.loadSingle(bookRegisterInfo.getBookEntityId(),
                    "id", new QFilter(bookRegisterInfo.getOrgFieldOnBookEntity(), QCP.equals, bizOrgId)
                            .and(bookRegisterInfo.getBookTypeFieldOnBookEntity(), QCP.equals, bizBookTypeId).toArray());
            if ( bizBook == null ) return Collections.emptySet();
            return queryGlAccountBook(BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), (Long) bizBook.getPkValue(), 0);
        }
    }

    /**
     * 总账账簿获取器工厂
     * */
    private static class GLAccountBookGetterFactory {
        public static IGLAccountBookGetter getAccountBookGetter(BookRegisterInfo bookRegisterInfo) {
            // The order of checks matters: without a book entity the org-based getter is used,
            // whatever the book type field holds.
            if ( StringUtils.isEmpty(bookRegisterInfo.getBookEntityId()) ) {
                return new GetAccountBookByBizOrg();
            }

            if ( StringUtils.isEmpty(bookRegisterInfo.getBookTypeFieldOnBookEntity()) ) {
                return new GetAccountBookByBizBookWithoutBookType();
            }

            return new GetAccountBookByBizBook();
        }
    }
}
