/*
 * Tells the portal which menu ids to hide for the SRM_APPID app. It works this out on every call
 * from three runtime checks: a purchase parameter record that picks which pair of delivery and
 * receipt menus to hide, whether the srm_evaplan entity has metadata and any rows, and the
 * supmanagerparam app parameter read for the root org. getHideMenuIdsByBizAppIds returns a map
 * with that single app key, and the ids come from getSrmHideMenuIds.
 */
package kd.bos.ext.scm.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ScmMenuHideExtPlugin implements IPortalAppMenuExtService {

  /**
   * Used both as the key of the returned map and as the app whose parameters isGroupManager loads.
   */
  public static final String SRM_APPID = "XV1IC150UR4";

  /**
   * 隐藏菜单Id List
   *
   * @param appIdAndMenuIdMap key:应用空间Id、value:加入系统应用门户的菜单id
   * @return Map<应用Id, 隐藏菜单Id集合>
   */
  @Override
  public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
    Map<String, Set<String>> result = new HashMap<>(8);
    Set<String> srmHideenuIds = getSrmHideMenuIds(appIdAndMenuIdMap);
    // Only this one key is ever put, so other apps in the incoming map get no hidden menus from
    // this plugin, and userId plays no part in the result.
    result.put(SRM_APPID, srmHideenuIds);
    return result;
  }

  private Set<String> getSrmHideMenuIds(Map<String, Set<String>> appIdAndMenuIdMap) {
    Set<String> hideMenuIds = new HashSet<>(16);
    Set<String> allHidMenuIds = appIdAndMenuIdMap.get(SRM_APPID);
    if (allHidMenuIds != null && allHidMenuIds.isEmpty()) {
      hideMenuIds = allHidMenuIds;
    }

    //根据是否启用供应商协同2.0，隐藏另一版本的提单管理
    if (isEnableSupplieSrmVersion()) {
      hideMenuIds.add("1061567079267937280");//有启用供应商协同2.0，隐藏供应商协同1.0提单管理（接收）
      hideMenuIds.add("1057073067617987584");//有启用供应商协同2.0，隐藏供应商协同1.0提单管理（送货）
    } else {
      hideMenuIds.add("2169580483111939072");//没有启用供应商协同2.0，隐藏供应商协同2.0提单管理（送货）
      hideMenuIds.add("2169572176468904960");//没有启用供应商协同2.0，隐藏供应商协同2.0提单管理（接收）
    }

    //供应商评估方案为空时隐藏供应商星级评估和供应商星级处理对应菜单
    if (!isExistPurEvaPlan()) {
      hideMenuIds.add("1509315226884017152");
      hideMenuIds.add("1509315765424386048");
    }

    //集团管控参数为空或为A时隐藏客商集团集中管理菜单
    if (isGroupManager()) {
      hideMenuIds.add("2005725596553853952");//客商集团集中管理
    }

    return hideMenuIds;
  }

  /**
   * 查询当前是否使用新版供应商协同
   */
  private boolean isEnableSupplieSrmVersion() {
    QFilter qFilter = new QFilter("paramkey", "=", "enablenewsrmversion");
    DynamicObject dyn = QueryServiceHelper.queryOne("pur_updateparamconfig", "id,paramvalue,paramkey", qFilter.toArray());
    // A missing record or any value other than "Y" counts as disabled, so by default the 2.0 menus
    // are the ones hidden.
    return dyn != null && "Y".equals(dyn.getString("paramvalue"));
  }

  private boolean isExistPurEvaPlan() {
    // The metadata lookup runs first so that exists is only queried against an entity that has
    // metadata; an empty id goes straight to false and hides both star-rating menus.
    String srmEvaplan = MetadataDao.getIdByNumber("srm_evaplan", MetaCategory.Entity);
    //没有评估方案实体元数据时，关闭星级评估和星级处理
    if (StringUtils.isEmpty(srmEvaplan)) {
      return false;
    }
    // With a null filter, any single row counts as an existing plan.
    return QueryServiceHelper.exists("srm_evaplan", null);
  }

  /**
   * 是否集团管控组织
   */
  private boolean isGroupManager() {

    AppParam appParam = new AppParam();
    appParam.setViewType("15");
    appParam.setAppId(SRM_APPID);
    // The parameter is read for the root org, so the result is the same for every user and org.
    appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
    // 获取系统参数
    Map<String, Object> sysParaMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    // A null map, a missing key or a blank value all leave paramVal empty, which hides the menu
    // just as the value "A" does.
    String paramVal = "";
    if (null != sysParaMap) {
      Object val = sysParaMap.get("supmanagerparam");
      if (null != val) {
        paramVal = val.toString();
      }
    }
    return paramVal == null || StringUtils.isBlank(paramVal) || "A".equals(paramVal);
  }
}
