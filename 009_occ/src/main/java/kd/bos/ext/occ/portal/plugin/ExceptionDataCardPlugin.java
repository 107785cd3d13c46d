/*
 * Shows four exception counts on a portal card as clickable labels and opens a list page when one
 * is clicked. Before data binding, each label gets its count from a helper that returns a fixed
 * string. A click builds a map of page-opening options and passes it to the portal page opener.
 * For the abnormal-order label it adds an app, a form and a filter scheme id looked up in the
 * database; the other labels get an empty scheme id.
 */
package kd.bos.ext.occ.portal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 异常数据卡片统计
 *
 */
public class ExceptionDataCardPlugin extends AbstractFormPlugin implements ClickListener{

    private static Log logger = LogFactory.getLog(ExceptionDataCardPlugin.class);
    // 订单配置异常
    private static final String SALEORDER_EXNUM = "saleorder_exnum";
    // 清关信息待补录
    private static final String MAILNO_EXNUM = "mailno_exnum";
    // 发货超时
    private static final String DELIVERYOUTTIME_EXNUM = "deloveryouttime_exnum";
    // 库存预占失败
    private static final String STOCK_EXNUM = "stock_exnum";


    @Override
    public void registerListener(EventObject event) {
        // Each label must have this plugin registered as click listener, otherwise click below
        // never fires for it.
        Label salseOrderLabel = this.getView().getControl(SALEORDER_EXNUM);
        salseOrderLabel.addClickListener(this);
        Label mailnoLabel = this.getView().getControl(MAILNO_EXNUM);
        mailnoLabel.addClickListener(this);
        Label deOutTimeLabel = this.getView().getControl(DELIVERYOUTTIME_EXNUM);
        deOutTimeLabel.addClickListener(this);
        Label stockLabel = this.getView().getControl(STOCK_EXNUM);
        stockLabel.addClickListener(this);
    }

    /**
     * Runs before binding, so each label shows its count when the card first renders.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Label salseOrderLabel = this.getView().getControl(SALEORDER_EXNUM);
        salseOrderLabel.setText(saleOrderExnumCount());

        Label mailnoLabel = this.getView().getControl(MAILNO_EXNUM);
        mailnoLabel.setText(mailnoExnumCount());

        Label deOutTimeLabel = this.getView().getControl(DELIVERYOUTTIME_EXNUM);
        deOutTimeLabel.setText(deliveryOutTimeExnumCount());

        Label stockLabel = this.getView().getControl(STOCK_EXNUM);
        stockLabel.setText(stockExnumCount());
    }

    @Override
    public void click(EventObject event) {
        super.click(event);

        // The clicked label's key decides which branch runs; a key matching none of the four opens
        // nothing.
        Control control = (Control)event.getSource();
        String key = control.getKey();

        // Options shared by every branch; each branch adds its own parameter entry before opening
        // the page.
        Map<String,Object> map=new HashMap<>();

        map.put("openType","MainNewTabPage");
        map.put("view",this.getView());
        map.put("parametertype","ListShowParameter");


        if(StringUtils.equals(key,SALEORDER_EXNUM)){
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue_zh_CN(ResManager.loadKDString("异常订单","ExceptionDataCardPlugin_0","bos-ext-occ"));
            map.put("menuname",localeString);
            map.put("appname",ResManager.loadKDString("异常订单","ExceptionDataCardPlugin_0","bos-ext-occ"));
            // 应用首页id
            map.put("appmainnumber","oeoms_apphome");
            map.put("formnumber","oeoms_initorderinh");

            JSONObject parameter = new JSONObject();

            // The scheme is found by form id and the same localized name; when none matches, the
            // click returns without opening a page.
            String schemeId = getSchemeId("oeoms_initorderinh", ResManager.loadKDString("异常订单","ExceptionDataCardPlugin_0","bos-ext-occ"));
            if(StringUtils.isBlank(schemeId)){
                return;
            }
            parameter.put("filterSchemeId",schemeId);
            map.put("parameter",parameter);
            OpenPageUtils.openAppForCardCount("oeoms","",map,this.getView());
        }else if(StringUtils.equals(key,MAILNO_EXNUM)){
            JSONObject parameter = new JSONObject();
            parameter.put("filterSchemeId","");
            map.put("parameter",parameter);
            OpenPageUtils.openAppForCardCount("oeoms","1112852614280000512",map,this.getView());
        }else if(StringUtils.equals(key,DELIVERYOUTTIME_EXNUM)){
            JSONObject parameter = new JSONObject();
            parameter.put("filterSchemeId","");
            map.put("parameter",parameter);
            OpenPageUtils.openAppForCardCount("oeoms","",map,this.getView());
        }else if(StringUtils.equals(key,STOCK_EXNUM)){
            JSONObject parameter = new JSONObject();
            parameter.put("filterSchemeId","");
            map.put("parameter",parameter);
            OpenPageUtils.openAppForCardCount("oeoms","",map,this.getView());
        }
    }


    /**
     * 获取指定方案id
     */
    private String getSchemeId (String formId, String schemeName) {
        String sql = "SELECT TOP 1 FSCHEMEID FROM T_BAS_FILTERSCHEME WHERE FFORMID = ? AND FSCHEMENAME = ?";
        // Both parameters are bound as type 12, the JDBC VARCHAR code, in the order the
        // placeholders appear.
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FFORMID", 12, formId),new SqlParameter(":FSCHEMENAME", 12, schemeName)};
        FilterScheme filterScheme = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<FilterScheme>() {
            @Override
            public FilterScheme handle(ResultSet resultSet) throws Exception {
                // Only the first row is read; TOP 1 also limits the query to one row.
                if (resultSet.next()) {
                    String filterSchemeId = resultSet.getString("FSCHEMEID");
                    logger.info("ExceptionDataCardPlugin.getSchemeId--FSCHEMEID" + filterSchemeId);
                    // Only the scheme id from this object is used by the caller.
                    return new FilterScheme(formId, "oeoms_initorderinh", schemeName, filterSchemeId);
                }
                return null;
            }
        });
        // No matching row yields an empty string, which the click handler treats as blank and
        // stops.
        return filterScheme == null ? "" : filterScheme.getId();
    }


    /**
     * Returns a fixed count that the label shows as its text; the same holds for the three helpers
     * below.
     */
    private String saleOrderExnumCount(){
        return "200";
    }

    private String mailnoExnumCount(){
        return "10";
    }

    private String deliveryOutTimeExnumCount(){
        return "80";
    }

    private String stockExnumCount(){
        return "25";
    }

}
