/*
 * Adds electronic bank receipt images to a voucher print and corrects the printed page count for
 * them. For the "EleReceipt" data source, loadCustomData loads the voucher's source bill type,
 * asks the tmc "bei" viewreceipt service for the receipt ids linked to the voucher, then requests
 * image paths in batches and appends one image row per path. The number of paths is kept in
 * receiptPrintPage, instance state that beforeOutputWidget later reads to subtract receipt pages
 * from the "pageText" total. The correction therefore relies on loadCustomData having run earlier
 * on the same plugin instance.
 */
package kd.bos.ext.tmc.plugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.execute.ExecuteLife;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class RecPayToVoucherPrintNew extends AbstractPrintPlugin {

    private static final Log logger = LogFactory.getLog(RecPayToVoucherPrintNew.class);
    private static final String VOUCHER = "gl_voucher";
    /**
     * Receipt images added by loadCustomData; while 0, beforeOutputWidget leaves the page text
     * untouched.
     */
    private int receiptPrintPage = 0;
    /**
     * Batch size for image requests, e.g. 320 receipt ids are sent as 150, 150 and 20.
     */
    private int onceCount = 150;

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow();
        //凭证主键
        Long voucherPk = (Long) mainDataRow.getField("id").getValue();
        // Only the electronic-receipt data source gets extra rows; any other data source keeps
        // what the superclass loaded.
        if ("EleReceipt".equals(dataSource.getDsName())) {
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(
                    VOUCHER,
                    "id, sourcebilltype, sourcebill",
                    new QFilter[]{
                            new QFilter("id", "=", voucherPk)
                    }
            );
            DynamicObject voucherSource = voucher.getDynamicObject("sourcebilltype");
            // Without a source bill type number the voucher is logged and no rows are added.
            if (voucherSource == null || EmptyUtil.isEmpty(
                    voucherSource.getString("number"))) {
                logger.error("凭证" + voucherPk + "源单类型为空。");
                return;
            }

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            List<String> queryField = dataSource.getQueryField();
            // The first query field names the image field each row fills; with no query fields
            // nothing is added.
            if (!queryField.isEmpty()) {
                String pngField = queryField.get(0);
                String errMessage = ResManager.loadKDString("当前凭证关联的单据没有对应电子回单。", "RecPayToVoucherPrintNew_0", "bos-ext-tmc");
                List<String> resultUrlList;
                try {
                    // The service returns voucher id → receipt ids; only this voucher's id is
                    // asked for.
                    Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getReceiptIdByIds", new Object[]{VOUCHER, new HashSet<>(Collections.singletonList(voucherPk))});
                    // An empty map or an empty id set for this voucher ends with a warning and no
                    // rows.
                    if (receiptMap.isEmpty() || receiptMap.get(voucherPk).isEmpty()) {
                        logger.warn(errMessage);
                        return;
                    }
                    List<Long> receiptIds = new ArrayList<>(receiptMap.get(voucherPk));
                    logger.info("receiptIds.size " + receiptIds.size());
                    List<List<Long>> receiptPart = Lists.partition(receiptIds, onceCount);
                    resultUrlList = new ArrayList<>(receiptIds.size());
                    for (List<Long> receipts : receiptPart) {
                        // A heartbeat before each remote batch tells the print execution it is
                        // still running.
                        ExecuteLife.getOrCreate().doHeartBeat();
                        // Each batch sends this voucher's id mapped to the batch's receipt ids,
                        // and the returned paths are appended in batch order.
                        List<String> result = (List<String>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "voucherPrintViewReceipts", new Object[]{Collections.singletonMap(voucherPk, new HashSet<>(receipts)), false});
                        resultUrlList.addAll(result);
                    }
                } catch (KDBizException e) {
                    logger.warn(e.getMessage());
                    return;
                } catch (RuntimeException re) {
                    logger.warn("RuntimeException: " + re.getMessage());
                    // A runtime failure caused by an IllegalArgumentException, or one that is
                    // itself a KDException, triggers a single call passing only the voucher id
                    // set; any other runtime error is rethrown wrapped.
                    if (re.getCause() instanceof IllegalArgumentException || re instanceof KDException) {
                        try {
                            resultUrlList = (List<String>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "voucherPrintViewReceipts", new Object[]{new HashSet<>(Collections.singletonList(voucherPk))});
                        } catch (KDBizException e) {
                            logger.warn(e.getMessage());
                            return;
                        }
                    } else {
                        throw new RuntimeException(re);
                    }
                }
                logger.info("resultUrlList.size " + resultUrlList.size());
                if (resultUrlList.isEmpty()) {
                    logger.warn(errMessage);
                    return;
                }
                // One page per receipt image is recorded for the page correction in
                // beforeOutputWidget.
                receiptPrintPage = resultUrlList.size();
                for (String currentPath : resultUrlList) {
                    DataRowSet rowSet = new DataRowSet();
                    // Each path gets its own row holding an image field in pngField.
                    rowSet.put(pngField, new ImageField(currentPath));
                    customDataRows.add(rowSet);
                }
            }
        }
    }

    /**
     * 输出页码控件前，将总页码减去电子回单所占页码
     * pageText 页码控件标识
     */
    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        super.beforeOutputWidget(evt);
        Map<String, Integer> totalPageMap = this.getTotalPageMap();
        String widgetKey = evt.getWidgetKey();
        // Correction applies only to the "pageText" widget, once total pages are known and
        // receipts were added.
        if ("pageText".equals(widgetKey) && !totalPageMap.isEmpty() && receiptPrintPage > 0) {
            logger.info("pageTextInfo receiptPrintPage: " + receiptPrintPage + " totalPageMap.size(): " + totalPageMap.size());
            Field pkId = this.getMainDataVisitor().getField("id");
            // Total pages are keyed by the voucher id as a string, and only totals above one page
            // are changed.
            Integer page = totalPageMap.get(String.valueOf(pkId.getValue()));
            if (page != null && page > 1) {
                // Reads the "bei" app's custom parameter "receiptPerPage" from the cache.
                AppCustomParam appCustomParam = new AppCustomParam(AppMetadataCache.getAppInfo("bei").getId(), Collections.singleton("receiptPerPage"));
                Map<String, String> paramMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
                // With an empty parameter map and a positive result, one receipt per page is
                // assumed, e.g. 5 pages minus 3 receipts gives "2".
                if (EmptyUtil.isEmpty(paramMap) && page - receiptPrintPage > 0) {
                    evt.setOutputValue(new TextField(String.valueOf(page - receiptPrintPage)));
                } else {
                    // Otherwise receipts are packed receiptPerPage to a page, defaulting to 1,
                    // rounded up. The result is an integer, e.g. 5 - ceil(3 / 2) = 3.
                    String receiptPerPage = paramMap == null ? "1" : paramMap.getOrDefault("receiptPerPage", "1");
                    evt.setOutputValue(new TextField(String.valueOf(page - (int) Math.ceil((double) receiptPrintPage / Integer.parseInt(receiptPerPage)))));
                }
            }
        }
    }

}
