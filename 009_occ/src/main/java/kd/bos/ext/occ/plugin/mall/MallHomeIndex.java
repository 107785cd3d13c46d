/*
 * Mall home page plugin. After data binding it caches this page's show parameter as JSON in the
 * "ocrpos"+pageId page cache and sets the caption to the form name. It then asks the ocrpos
 * MallHomeService for the enabled framework form and throws if none is enabled. Otherwise it opens
 * that form in the maincontent container and records this page as its own main page.
 */
package kd.bos.ext.occ.plugin.mall;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;

public class MallHomeIndex extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        // The cache is keyed by the page id, so each open home page keeps its own copy under the
        // FormShowParameter class name.
        SessionManager.getCurrent().getPageCache("ocrpos" + getView().getPageId()).put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(getView().getFormShowParameter()));

        setTitle(getView().getFormShowParameter().getFormName());

        String frameworkFormId = getEnabledFrameworkFormId();
        // A null form id stops here with the exception, so nothing is shown and the main page is
        // not recorded.
        if (frameworkFormId == null) {
            throw new KDBizException(ResManager.loadKDString("请先启用要使用的商城模版。", "MallHomeIndex_0", "bos-ext-occ"));
        }
        showForm(frameworkFormId);

        SessionManager.getCurrent().putMainPageId(this.getView().getPageId(), this.getView().getPageId());
    }

    private String getEnabledFrameworkFormId() {
        return (String) DispatchServiceHelper.invokeBizService("occ", "ocrpos", "MallHomeService", "getEnabledFrameworkFormId", new Object[0]);
    }

    private void showForm(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        // The app id is read from the target form's cached metadata.
        param.setAppId(FormMetadataCache.getFormConfig(formId).getAppId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("maincontent");
        // The home page's own custom params are passed on to the framework form.
        param.setCustomParams(getView().getFormShowParameter().getCustomParams());
        getView().showForm(param);
    }

    private void setTitle(String title) {
        getView().executeClientCommand("setCaption", title);
    }
}
