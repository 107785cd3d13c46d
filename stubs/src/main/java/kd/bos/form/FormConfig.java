// Stand-in for the host platform: a form's configuration, read from the scenario's "forms" section.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
public class FormConfig {
    private String appId, modelType, entityTypeId, caption;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getEntityTypeId() { return entityTypeId; }
    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }

    private LocaleString height, width;

    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
}
