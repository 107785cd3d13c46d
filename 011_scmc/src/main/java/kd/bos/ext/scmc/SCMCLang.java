/*
 * Builds localized message texts for the bos-ext-scmc resource project, mostly about charge-off
 * (reversal), serial numbers, inventory queries and settlement calls. Each static method loads a
 * template by resource key through ResManager.loadKDString and fills in its arguments. Most
 * templates use {0}-style placeholders filled by loadKDString itself; two load a %s template and
 * fill it with String.format instead. The class holds no state, so its methods can be called in
 * any order.
 */
package kd.bos.ext.scmc;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;

public class SCMCLang {

    public static String calBillFail(String opName, String erroMessage) {
        return ResManager.loadKDString("{0}冲销单据失败：{1}。", "ChargeAgainstOp_7", "bos-ext-scmc", opName,
                erroMessage);
    }

    public static String entryToSerialNumber(Object entryIdex, Object serialIndex) {
        // Both indexes are Object, so an Integer, Long or String index can be passed and is
        // inserted as text.
        return ResManager.loadKDString("第{0}行分录，对应的第{1}行序列号。", "BOSEXT-P-538646", "bos-ext-scmc", entryIdex,
                serialIndex);
    }

    public static String entryToSerialNumberIsNull(Integer entryIdex, String materialName, Object serialIndex) {
        return ResManager.loadKDString("“单据体”第{0}行物料：{1} 对应的第{2}行序列号为空。", "BOSEXT-P-032740", "bos-ext-scmc",
                entryIdex, materialName, serialIndex);
    }

    public static String flexNotSet(String matFlexPropName) {
        return ResManager.loadKDString("该物料下的“{0}”辅助属性范围值没设置，如若需要请设置，不需要请忽略。", "BOSEXT-P-646314", "bos-ext-scmc",
                matFlexPropName);
    }

    public static String reseveTransFail(String erroMessage) {
        return ResManager.loadKDString("预留传递失败：{0}", "BOSEXT-E-741134", "bos-ext-scmc", erroMessage);
    }

    public static String ismCallFail(String erroMessage) {
        return ResManager.loadKDString("组织间结算调用异常：{0}", "BOSEXT-E-540436", "bos-ext-scmc", erroMessage);
    }

    public static String chargeOffRollBackFail(String erroMessage) {
        return ResManager.loadKDString("冲销回滚失败：{0}", "BOSEXT-E-150636", "bos-ext-scmc", erroMessage);
    }

    public static String chargeSpecBillFail(String opName, String billEntity, String erroMessage) {
        return ResManager.loadKDString("{0}冲销单据{1}失败：{2}", "BOSEXT-E-455481", "bos-ext-scmc", opName, billEntity,
                erroMessage);
    }

    public static String wfRecordAllBeChargeOff(String billentity, String billno) {
        // The bill entity fills {0} and the bill number fills the quoted {1}.
        return ResManager.loadKDString("{0}“{1}”核销记录全部被冲销才能冲销。", "BOSEXT-E-447534",
                "bos-ext-scmc", billentity, billno);
    }

    public static String existDownBillNotChargeOff(String billno) {
        // The template carries %s rather than {0}, so loadKDString gets no arguments and
        // String.format inserts the bill number afterwards.
        return String.format(ResManager.loadKDString("单据“%s”存在下游单据，不允许冲销。", "BOSEXT-E-375467", "bos-ext-scmc"),
                billno);
    }

    public static String existSerialNumberBillNotChargeOff(String billno) {
        // Same %s pattern as the message above: the template is loaded first, then the bill number
        // is formatted in.
        return String.format(ResManager.loadKDString("单据“%s”有序列号不允许冲销。", "BOSEXT-E-878182", "bos-ext-scmc"), billno);
    }

    public static String downBillTypeNotAllowChargeOff(String billno, String billentity) {
        // The first argument fills the quoted downstream bill slot and the second fills the
        // bill-type slot.
        return ResManager.loadKDString("下游单据“{0}”的单据类型为“{1}”，不允许冲销。", "BOSEXT-E-172271",
                "bos-ext-scmc", billno, billentity);
    }

    public static String billTypeNotAllowChargeOff(String billno, String billentity) {
        return ResManager.loadKDString("单据“{0}”的单据类型为“{1}”，不允许冲销。", "BOS-EXT-SCMC-E-831872",
                "bos-ext-scmc", billno, billentity);
    }

    public static String plsConfigMaterial(String orgName, String materialName, String materialStrategyname) {
        return ResManager.loadKDString("请维护“{0}”下“{1}”的“{2}”。", "BOSEXT-P-036512", "bos-ext-scmc", orgName,
                materialName, materialStrategyname);
    }

    public static String plsConfigToInvQuery(String orgColname) {
        // The one argument fills both {0} and {1}, so a column name such as "库存组织" appears twice
        // in the sentence.
        return ResManager.loadKDString("“{0}”不能为空，请先维护“{1}”再进行库存查询。", "BOSEXT-P-020223", "bos-ext-scmc",
                orgColname, orgColname);
    }

    public static String pluginLoadFail(String pluginName, String pluginInterface) {
        return ResManager.loadKDString("插件“{0}”不存在或者该插件没有实现接口“{1}”。", "BOSEXT-P-647383",
                "bos-ext-scmc", pluginName, pluginInterface);
    }

    public static String opVirturalBillFail(String billentity, String opName) {
        return ResManager.loadKDString("虚单校验失败：{0}的虚单不允许进行“{1}”操作。", "BOSEXT-P-204348", "bos-ext-scmc",
                billentity, opName);
    }

    public static String bookDateLessSrcBookDate(Date bookDate, Date srcDate) {
        // Both dates go through CommonUtil.getDateString before substitution, so the message shows
        // that helper's text form and not Date.toString output.
        return ResManager.loadKDString("当前记账日期“{0}”小于源单记账日期“{1}”，冲销失败，请修改记账日期。", "BOSEXT-P-032687",
                "bos-ext-scmc", CommonUtil.getDateString(bookDate), CommonUtil.getDateString(srcDate));
    }

    public static String bookDateLessChargeDate(Date bookDate, Date chargeDate) {
        // Same date handling as the previous message, with the charge date in the second slot.
        return ResManager.loadKDString("当前记账日期“{0}”小于冲销日期“{1}”，冲销失败，请修改记账日期。", "BOSEXT-P-658106",
                "bos-ext-scmc", CommonUtil.getDateString(bookDate), CommonUtil.getDateString(chargeDate));
    }
}
