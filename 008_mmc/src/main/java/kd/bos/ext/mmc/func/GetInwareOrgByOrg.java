/*
 * Picks a warehousing department for a production org. call parses the org id, getInwareOrgFilter
 * collects candidate org ids through OrgUnitServiceHelper, and call returns the first id or null
 * when the list is empty. The org used as the parent depends on checkOrgIsAccount. An accounting
 * org is used as the parent directly. Otherwise the first org returned by getFromOrgs is used, or,
 * when that list is empty, the company returned by getCompanyByOrg.
 */
package kd.bos.ext.mmc.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/** 
 * @Title: GetInwareOrgByOrg
 *
 * 根据生产组织获取物料入库部门
 */
public class GetInwareOrgByOrg implements BOSUDFunction{

    /**
     * Not used by the lookup; getInstance only hands it on to the new instance.
     */
    private ExpressionContext expContext;
    
    public GetInwareOrgByOrg(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    public GetInwareOrgByOrg() {
        
    }
    
    public Object call(Object... args) {
        if(args[0]==null||args[0].equals(""))
            return null;
        Long orgId = Long.valueOf(args[0].toString());
        // Only the first element is returned, so the order the helper gives decides the result.
        List<Long> processroute = getInwareOrgFilter(orgId);
        // 取第一个值
        if (processroute.size() > 0) {
            return processroute.get(0);
        } else {
            return null;
        }
    }

    public String getName() {
        return "GetInwareOrgByOrg";
    }

    public BOSUDFunction getInstance(ExpressionContext arg0) {
        return new GetInwareOrgByOrg(this.expContext);
    }
    
    /**
     * 获取当前组织物料入库部门
     * 
     * @param mftOrg
     * @return
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<Long>();
        // The fisaccounting flag of the org chooses which org serves as the parent in the
        // getAllToOrg call.
        boolean checkOrgAcct = checkOrgIsAccount(mftOrg);
        // 如果组织是财务组织，入库部门取该组织所拥有的下级组织
        if (checkOrgAcct) {
            // 取载体组织所拥有的下级组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            // 查询载体组织所属主体是否配置民调关系
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                // 如果载体组织没有配置民调关系，则按照当前组织所属公司，拥有的下级组织取出可用的入库组织
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
                // fromOrg stays 0 when the company map is null or empty, and getAllToOrg is then
                // called with 0.
                Long fromOrg = 0l;
                if (map != null && !map.isEmpty()) {
                    fromOrg = (Long) map.get("id");
                }
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                // 按照民调关系，取主组织所拥有的下级组织
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }
    
    /**
     * 根据orgid 获取该组织是否为财务组织
     * 
     * @param orgid
     * @return
     */
    private boolean checkOrgIsAccount(Long orgid) {
        // Loads bos_org from cache by id and returns its fisaccounting flag.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

}
