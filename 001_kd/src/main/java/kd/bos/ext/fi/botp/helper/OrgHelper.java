/*
 * Reads organisation (bos_org) data: the accounting org behind a funds org, an org's first
 * superior, orgs a user may access under a permission item filtered by a function flag, base
 * currencies for the orgs of a list of bills, and the current permitted funds org. Most methods
 * are thin wrappers over the platform's org, permission and business-data service helpers.
 * getCurrentPermOrg combines hasPermission on the request's current org with getAuthorizedBankOrg
 * as a fallback. The ORGTYPE constants are bos_org boolean field names, used both to read a loaded
 * org and as query filters.
 */
package kd.bos.ext.fi.botp.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 组织数据帮助类
 *
 */
public class OrgHelper {


    public static final String ORGTYPE_ACCOUNTING = "fisaccounting";

    public static final String ORGTYPE_SETTLEMENT = "fissettlement";

    public static final String ORGTYPE_BANKROLL = "fisbankroll";

    public static final String ORGTYPE_SALE = "fissale";

    /**
     * The patterntype value that getAccountOrgByFundsOrg treats as not a legal person; that method
     * compares against the same literal.
     */
    public static final String NO_LEGAL_PERSON = "3";

    /**
     * 根据资金组织获取核算组织
     * @param fundsOrg 资金组织对象
     * @return 核算组织
     * 如果该组织所属组织形态不为非法人，则取其自身组织
     * 如果该组织所属组织形态为非法人，那么上溯统一上级核算组织中的，第一级非法人之上的组织
     */
    public static DynamicObject getAccountOrgByFundsOrg(DynamicObject fundsOrg) {
        // If the org is itself flagged for accounting, the method walks up its superiors to the
        // first legal-person org. Otherwise it asks the org service for the mapped accounting org.
        // It returns null when neither path finds one.
        DynamicObject accountOrg = null;
        //判断当前组织是否是核算组织
        boolean isAccount = fundsOrg.getBoolean(ORGTYPE_ACCOUNTING);
        if(isAccount){
            //判断当前组织的组织形态是否是法人
           DynamicObject superOrg = fundsOrg;
           // Starts at the given org itself. An org without an orgpattern counts as not a legal
           // person, so the walk continues upward past it.
           do{
               //上级不是本身，则则上级有核算组织
               boolean isLegalPerson = false;
               DynamicObject orgpattern = superOrg.getDynamicObject("orgpattern");
               if(orgpattern != null){
                   //查询该组织类型的 类型
                   orgpattern = BusinessDataServiceHelper.loadSingle(orgpattern.getPkValue(), "bos_org_pattern",
                       "id, patterntype");
                   //组织类型的 类型 不为非法人即为法人
                   isLegalPerson = !"3".equals(orgpattern.getString("patterntype"));
               }
               if(isLegalPerson){
                   accountOrg = superOrg;
                   break;
               }
               //向上查
               DynamicObject tempSuperOrg = getSuperiorBankOrg("10",superOrg.getLong("id")) ;
               // Stops when the superior is the org itself, which would otherwise repeat forever;
               // a null superior also ends the loop with accountOrg still null.
               if(tempSuperOrg != null && tempSuperOrg.getLong("id") == superOrg.getLong("id") ){
                   break;
               }
               superOrg = tempSuperOrg;
           }while(superOrg != null);
        }else{
            //获取资金组织的统一下级核算组织
            //如果 核算组织的组织上下层级关系中关联了两家资金组织，如何处理？
            try{
                // Maps from the bankroll view to the accounting view for this org; any exception
                // is printed and leaves the result null.
                Long orgid = OrgServiceHelper.getToOrg(ORGTYPE_BANKROLL, ORGTYPE_ACCOUNTING, fundsOrg.getLong("id"), 0L);
                accountOrg = BusinessDataServiceHelper.loadSingle(orgid, "bos_org");
            }catch(Exception e){
                System.out.println(e.getMessage()) ;
            }
        }

        return accountOrg;
    }


    /**
     * 获取统一的上级组织
     * @param attributes
     * @param orgId
     * @return
     */
    public static DynamicObject getSuperiorBankOrg(String attributes,long orgId){
        // Only the first id in the superior list is loaded; an empty or null list gives null.
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(attributes, orgId);
        if (superiorOrgs == null || superiorOrgs.size() < 1) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id, orgpattern",
            new QFilter[] {new QFilter("id", "in", superiorOrgs.get(0))});

        return org;
    }

    /**
     * 获取指定权限项下的 有权限的组织
     * @param  userID  用户ID
     * @param entityID 实例或单据Id
     * @param  permissionItem 权限项
     * @return 有权限的组织集合
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID,String entityID, String permissionItem) {
        return getAuthorizedOrg(userID,entityID,permissionItem,ORGTYPE_BANKROLL);
    }

    /**
     * 获取指定权限项下的 有权限的核算组织
     * @param  userID  用户ID
     * @param entityID 实例或单据Id
     * @param  permissionItem 权限项
     * @return 有权限的组织集合
     */
    public static DynamicObjectCollection getAuthorizedAcctOrg(Long userID,String entityID, String permissionItem) {
        return getAuthorizedOrg(userID,entityID,permissionItem,ORGTYPE_ACCOUNTING);
    }

    /**
     * Permissions are resolved against the "cas" app. A user with all-org permission gets every
     * enabled org carrying the funType flag; otherwise the same filters are restricted to the
     * permitted ids. The cached map values are copied into a new bos_org collection in the map's
     * iteration order.
     */
    private static DynamicObjectCollection getAuthorizedOrg(Long userID,String entityID, String permissionItem,String funType) {
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter functionFilter = new QFilter(funType, "=",Boolean.TRUE);
        Map<Object,DynamicObject> orgs = new HashMap<Object,DynamicObject>();

        if (allPermOrgs.hasAllOrgPerm()) {
            orgs = BusinessDataServiceHelper.loadFromCache("bos_org",new QFilter[] { enableFilter,functionFilter });
        } else {
            List<Long> orgIdList = allPermOrgs.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in",orgIdList);
            orgs = BusinessDataServiceHelper.loadFromCache("bos_org",new QFilter[] { enableFilter,functionFilter,pkFilter });

        }

        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObjectCollection orgColl = new DynamicObjectCollection(orgType, null);
        for (DynamicObject org : orgs.values()) {
            orgColl.add(org);
        }
        return orgColl;
    }

    /**
     * 获取指定权限项下 有权限的组织 ID
     * @param  userID  用户ID
     * @param entityID 实例或单据Id
     * @param  permissionItem 权限项
     * @return 有权限的组织ID集合
     */
    public static List<Long> getAuthorizedBankOrgId(Long userID,String entityID,  String permissionItem) {
        DynamicObjectCollection orgColl = getAuthorizedBankOrg(userID,entityID, permissionItem);
        return getIdList(orgColl);
    }

    /**
     * One id per org in collection order; an empty collection gives an empty list.
     */
    public static List<Long> getIdList(DynamicObjectCollection orgList){
        List<Long> idList = new ArrayList<>();
        for(DynamicObject org : orgList){
            idList.add(org.getLong("id"));
        }
        return idList;
    }

    public static DynamicObject getOrgById(long id) {
        // Returns null when the cache holds no entry under this id.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(new Object[] {id}, "bos_org");
        return orgMap.get(id);
    }

    /**
     * 获取指定组织的本位币
     * @param  orgId  组织ID
     * @return 返回指定组织对应的财经本位币
     */
    @SdkDeprecated
    public static DynamicObject getBaseCurrency(long orgId){
        try {
            // Only KDBizException becomes null; any other exception propagates to the caller.
            return SystemStatusCtrolHelper.getStandardCurrency(orgId);
        } catch (KDBizException e) {
            return null;
        }
    }

    /**
     * Bills without an org map to null. The rest share one cas_cashmgtinit query over all their
     * org ids. For example, bills B1 (org 1), B2 (org 2) and B3 (no org), with an init row only
     * for org 1, give {B1: org 1 currency, B2: null, B3: null}.
     */
    public static Map<DynamicObject,DynamicObject> batchGetBaseCurrency(List<DynamicObject> bills){
        Map<DynamicObject,DynamicObject> billToBaseCurrency = new HashMap<>(4);
        List<DynamicObject> newBills = new ArrayList<>(4);
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null){
                newBills.add(bill);
            }else{
                billToBaseCurrency.put(bill,null);
            }
        }
        Map<DynamicObject, Long> objToOrgId = newBills.stream().collect(Collectors.toMap(Function.identity(), o -> o.getDynamicObject("org").getLong("id")));
        QFilter qFilterId = new QFilter("org", "in", objToOrgId.values());
        DynamicObject[] cashMgtInits = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,standardcurrency", qFilterId.toArray());
        // Init rows without an org are dropped; if two rows share an org, the later one overwrites
        // the earlier.
        Map<Long, DynamicObject> orgTdToCurrency = Arrays.stream(cashMgtInits).filter(o -> o.getDynamicObject("org") != null)
                .collect(HashMap::new,(map, item) ->
                        map.put(item.getDynamicObject("org").getLong("id"),item.getDynamicObject("standardcurrency")),HashMap::putAll);
        for (Map.Entry<DynamicObject, Long> entry : objToOrgId.entrySet()) {
            Long id = entry.getValue();
            if (orgTdToCurrency.get(id) == null){
                billToBaseCurrency.put(entry.getKey(),null);
            }else {
                billToBaseCurrency.put(entry.getKey(),orgTdToCurrency.get(id));
            }
        }
        return billToBaseCurrency;
    }

    /**
     * 根据number获取组织实体
     * @param  number  组织编码
     * @return 返回指定组织
     */
    public static DynamicObject getOrgByNumber(String number){
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter numFilter = new QFilter("number", "=",number);
        // Only enabled orgs match, and the first query row is returned; it holds just id, number,
        // name and fisasset rather than a full entity.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name,fisasset",  new QFilter[] { enableFilter,numFilter});
        if (null !=orgs && orgs.size()>0){
            return orgs.get(0);
        }
        return null;
    }


    /**
     * 获取当前用户在当前组织，在指定实体的指定权限项下的 组织。如无，则取第一个有权限的组织
     * @param  permissionEntity  权限实体
     * @param  permissionItem    权限项
     * @return 资金组织
     */
    public static DynamicObject getCurrentPermOrg(String permissionEntity,String permissionItem)throws KDBizException {
        // The current org is returned only when the permission check passes and it is flagged
        // bankroll. Otherwise the first authorized bankroll org is used, and a KDBizException is
        // thrown when there is none.
        Long userPK = Long.valueOf(RequestContext.get().getUserId());
        Long orgId = RequestContext.get().getOrgId();

        //获取当前组织，判断当前用户在当前组织是否有权限
        if(hasPermission("cas", userPK, orgId,permissionEntity, permissionItem)){
            //获取当前组织is 资金组织,否则获取所有权限的组织

            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId,orgType);
            if(currentOrg.getBoolean(ORGTYPE_BANKROLL)){
                return currentOrg ;
            }
        }

        DynamicObjectCollection orgList = getAuthorizedBankOrg(userPK,permissionEntity,permissionItem);
        if(orgList.size() > 0){
           return orgList.get(0);
        }else{
            throw new KDBizException(ResManager.loadKDString("没有对应“组织”的权限，请联系管理员。","OrgHelper_0","bos-ext-fi",new Object[0]));
        }
    }

    /**
     * 检查某用户在某一应用下、主业务组织下的是否拥有某一业务对象的某一权限
     * @param appId 应用
     * @param userId 用户id
     * @param orgId 当前组织(主业务组织)
     * @param entityId 当前单据实体
     * @param permissionItemId 检查是否拥有的权限
     */
    public static boolean hasPermission(String appId, long userId, long orgId, String entityId, String permissionItemId){
        // When appId is empty but an entity is given, the app comes from the entity metadata;
        // either way it is then resolved to an app id through AppMetadataCache.
        if (StringUtils.isEmpty(appId) && StringUtils.isNotEmpty(entityId)) {
            appId = EntityMetadataCache.getDataEntityType(entityId).getAppId();
        }
        appId = AppMetadataCache.getAppInfo(appId).getId();
        //权限校验
        int res = PermissionServiceHelper.checkFunctionPermission(appId, userId, orgId, entityId, permissionItemId);
        // Only a check result of exactly 1 counts as permission.
        return res == 1;
    }

}
