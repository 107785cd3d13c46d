// Stand-in for the host platform: form configurations from the scenario's "forms" section ({formId: {appId, modelType, entityTypeId, caption}}); unknown forms give null.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;
import kd.bos.standin.Scenario;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject f = Scenario.section("forms").getJSONObject(formId);
        if (f == null) {
            return null;
        }
        FormConfig c = new FormConfig();
        c.setAppId(f.getString("appId"));
        c.setModelType(f.getString("modelType"));
        c.setEntityTypeId(f.getString("entityTypeId"));
        c.setCaption(f.getString("caption"));
        return c;
    }
}
