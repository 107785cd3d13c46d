/*
 * Portal menu extension that hides one report menu in one app whenever AdvanceReplaceHelper
 * reports advance replacement enabled. It ignores the user and the menus passed in; otherwise it
 * falls back to the interface default.
 */
package kd.bos.ext.mmc.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.portal.service.IPortalAppMenuExtService;

public class PdmHiddenMenuExtService implements IPortalAppMenuExtService {


    public static final String REPORT_MENU_ID = "1893446486759366656";

    public static final String PDM_APPID = "064+RMU5W7LE";

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId,
        Map<String, Set<String>> appIdAndMenuIdMap){
        if(AdvanceReplaceHelper.isAdvRep()){
            // The returned map holds exactly one app entry with exactly one menu id.
            Map<String, Set<String>> hideMap = new HashMap<>(16);
            Set<String> menuSet = new HashSet<>(16);
            menuSet.add(REPORT_MENU_ID);
            hideMap.put(PDM_APPID,menuSet);
            return hideMap;
        }
        return IPortalAppMenuExtService.super.getHideMenuIdsByBizAppIds(userId, appIdAndMenuIdMap);
    }
}
