/*
 * Mobile form plugin that shows a one-line insight summary for a bill and opens a detail form when
 * the summary is tapped. The entity number, bill id and comma-separated schema numbers come from
 * the page cache. On new data, when schemas are present, getResult loads the bill and asks the
 * IDISchemaService getSchemaSummary service for a JSON summary. createOverView turns that summary
 * into flex panel, image, label and icon metadata, which is pushed into the dynamicpanel
 * container. onGetControl gives the generated overview panel a clickable Container, and click
 * opens idi_datainsight_mobile with the same three values.
 */
package kd.bos.ext.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 移动端智能数据洞察插件
 */
public class SmartMobilePanelPlugin extends AbstractMobFormPlugin {
    private static Log logger = LogFactory.getLog(SmartPanelPlugin.class);
    /**
     * Key of the existing container whose metadata is replaced at runtime; subclasses may override
     * it.
     */
    protected String getCustomPanel() {
        return "dynamicpanel";
    }
    /**
     * Returns the service's JSON reply, or, when the call throws, a JSON object with status error
     * and a localized content message.
     */
    protected String getResult() {
        String entityNumber = getEntityNumber();
        String billId = getBillId();
        String schemaNumber = getSchemaNumber();

        List<String> schemaNumberList = new ArrayList<>();
        // Schema numbers are split on commas with empty parts dropped, e.g. "S1,,S2" gives [S1,
        // S2]; no value gives an empty list.
        if (!StringUtils.isEmpty(schemaNumber)) {
            if (schemaNumber.contains(",")) {
                String[] numbers = schemaNumber.split(",");
                for (String number : numbers) {
                    if (!StringUtils.isEmpty(number)) {
                        schemaNumberList.add(number);
                    }
                }

            } else {
                schemaNumberList.add(schemaNumber);
            }
        }

        // Only the id field is loaded. A missing bill throws NullPointerException with a localized
        // message, and this happens before the try below, so it is not turned into an error reply.
        DynamicObject billObj = Objects.requireNonNull(BusinessDataServiceHelper.loadSingle(billId, entityNumber, "id"), ResManager.loadKDString("单据不存在", "SmartMobilePanelPlugin_1", "bos-ext-data"));
        Object[] params = new Object[]{billObj, schemaNumberList};

        try {
           return  (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "getSchemaSummary", params);

        } catch (Exception ex) {
            logger.error(ex);
            Map<String, String> map = new HashMap(2);
            map.put("status", "error");
            map.put("content", ResManager.loadKDString("执行异常，请联系管理员", "SmartMobilePanelPlugin_0", "bos-ext-data"));
            return SerializationUtils.toJsonString(map);
        }
    }

    /**
     * 获取实体编码
     */
    private String getEntityNumber() {
        return getPageCache().get("entitynumber");
    }

    /**
     * 单据id
     */
    private String getBillId() {
        return getPageCache().get("businesskey");
    }

    /**
     * 方案编码
     */
    private String getSchemaNumber() {
        return getPageCache().get("schemenumber");
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        // Without schema numbers the dynamic panel is left as designed and no service call is
        // made.
        String schemaNumber = getSchemaNumber();
        if (StringUtils.isEmpty(schemaNumber)) {
            return;
        }
        FlexPanelAp root = new FlexPanelAp();
        root.setKey(getCustomPanel());
        Map<String, Object> rootControlMap = root.createControl();

        String result = getResult();
        // Only the items of the built overviewroot panel are copied, so the overview panel becomes
        // a direct child of dynamicpanel and overviewroot's own direction, width and grow settings
        // are not applied.
        List<Object> itemList = (List<Object>) createOverView(result).createControl().get("items");

        rootControlMap.put("items", itemList);

        // Replacing the container's metadata at runtime is what makes the generated controls
        // appear on the client.
        this.getView().updateControlMetadata(getCustomPanel(), rootControlMap);
    }

    /**
     * 创建概览面板
     *
     * @param result 结果
     */
    private FlexPanelAp createOverView(String result) {
        // The reply must be a JSON object with status and content strings. Status success makes
        // the row clickable and adds the trailing icon; any other status shows content as plain
        // text, such as the error message built by getResult.
        Map<?, ?> data = SerializationUtils.fromJsonString(result, Map.class);
        String status = (String)data.get("status");
        boolean isSucceed = "success".equals(status);
        String content = (String)data.get("content");
        FlexPanelAp rootPanel = new FlexPanelAp();
        rootPanel.setKey("overviewroot");
        rootPanel.setDirection("column");
        rootPanel.setWidth(new LocaleString("100%"));
        rootPanel.setGrow(1);
        FlexPanelAp viewPanel = new FlexPanelAp();
        viewPanel.setKey("overview");
        viewPanel.setBackColor("#ffffff");
        viewPanel.setDirection("row");
        viewPanel.setAlignItems("center");
        viewPanel.setClickable(isSucceed);
        // The custom style strings are passed through exactly as given.
        viewPanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ZmxleC13cmFwOiBub3dyYXA7fSJ9");
        rootPanel.getItems().add(viewPanel);
        FlexPanelAp viewLeftPanel = new FlexPanelAp();
        viewLeftPanel.setKey("overviewleftflex");
        viewLeftPanel.setDirection("row");
        viewLeftPanel.setAlignItems("center");
        viewLeftPanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ZmxleC13cmFwOiBub3dyYXA7fSJ9");
        viewPanel.getItems().add(viewLeftPanel);
        ImageAp imageap = new ImageAp();
        imageap.setImageKey("/images/pc/emotion/krobot_100_100.png");
        imageap.setWidth(new LocaleString("40px"));
        imageap.setHeight(new LocaleString("40px"));
        imageap.setKey("rabotk");
        imageap.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7bWluLWhlaWdodDogNDBweDttaW4td2lkdGg6IDQwcHg7fSJ9");
        viewLeftPanel.getItems().add(imageap);
        LabelAp labelap = new LabelAp();
        labelap.setKey("overviewtext");
        // The label text is the summary content itself.
        labelap.setName(new LocaleString(content));
        labelap.setFontSize(14);
        labelap.setForeColor("#768893");
        viewLeftPanel.getItems().add(labelap);
        FlexPanelAp viewRightPanel = new FlexPanelAp();
        viewRightPanel.setKey("overviewrightflex");
        viewRightPanel.setDirection("row");
        viewRightPanel.setJustifyContent("flex-end");
        viewPanel.getItems().add(viewRightPanel);
        // The right-hand icon appears only for a successful summary, alongside the clickable flag
        // set above.
        if (isSucceed) {
            VectorAp vectorap = new VectorAp();
            vectorap.setKey("goresult");
            vectorap.setfontClass("kdfont kdfont-houfan");
            viewRightPanel.getItems().add(vectorap);
        }

        return rootPanel;
    }//createOverView

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Only the generated overview panel gets a runtime control; a null, empty or different key
        // is left to the default handling.
        if (!StringUtils.isNotEmpty(key) || !key.equals("overview")) {
            return;
        }
        // The panel exists only as pushed metadata, so a Container bound to this view is created
        // here with this plugin as its click listener, which routes taps to click().
        Container flexPanel = new Container();
        flexPanel.setKey(key);
        flexPanel.setView(this.getView());
        flexPanel.addClickListener(this);
        e.setControl(flexPanel);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        // Only the overview key opens the detail form; other click sources are ignored.
        if ("overview".equals(control.getKey())) {
            showForm();
        }
    }

    private void showForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("idi_datainsight_mobile");
        String entityNumber = getEntityNumber();
        String billId = getBillId();
        String schemaNumber = getSchemaNumber();
        fsp.setCaption(ResManager.loadKDString("智能数据洞察", "SmartMobilePanelPlugin_title", "bos-ext-data"));
        // The bill id is passed under billid rather than businesskey, and the schema numbers are
        // passed in their comma-separated form.
        fsp.setCustomParam("entitynumber", entityNumber);
        fsp.setCustomParam("billid", billId);
        fsp.setCustomParam("schemenumber", schemaNumber);
        // The floating show type opens the detail form over the current page.
        fsp.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(fsp);
    }
}
