/*
 * Collects string keys for event-related forms, base data entities and their fields, along with
 * app identifiers and separator characters, as compile-time constants. Some names share a value:
 * GROUP and KEY_GROUP are both "group", and BILL_STATUS equals
 * BuildVoucherServiceParamConstants.SubmitPopWin_BillStatus. Every value is a plain string,
 * including the enable flags "1" and "0", so they compare as strings, not numbers. NULL here is
 * lowercase "null", which differs from the uppercase "NULL" marker in SysParamConfig.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

/**
 * 与事件相关的表单、基础资料常量
 */
public class FahEntityPageConstant {
    /** 通用字段常量 **/
    public  final static String ID                  = "id";
    /**
     * Master id field key, a separate column name from ID.
     */
    public  final static String MASTERID            = "masterid";
    public  final static String NAME                = "name";
    /**
     * Same value as BuildVoucherServiceParamConstants.SubmitPopWin_BillStatus, so changing one
     * without the other splits the two keys.
     */
    public  final static String BILL_STATUS         = "billstatus";
    public  final static String NUMBER              = "number";
    /**
     * Long number field key, separate from NUMBER.
     */
    public  final static String LONG_NUMBER         = "longnumber";

    /** 业务事件模型相关 **/
    public final  static String BILL_LIST_AP                      = "billlistap";
    public final  static String BILL_LIST_FILTER_CONTAINER_AP     = "filtercontainerap";
    /**
     * Apps come in pairs of a short app number and a business app id; keep each pair together when
     * adding an app.
     */
    public final  static String EDAH_APPID                        = "edah";
    public final  static String EDAH_BIZ_APPID                    = "2FMS=8GUFGGN";
    /**
     * Second pair, with the same layout as the EDAH pair above.
     */
    public final  static String AI_APPID                          = "ai";
    public final  static String AI_BIZ_APPID                      = "3815fd110001feac";
    public final  static String IEP_APPID                         = "iep";
    public final  static String IEP_BIZ_APPID                     = "3815fd11000209ac";
    // 标准财务云元数据数据中心
    public final  static String FI_BIZ_CLOUDID                    = "83bfebc8000002ac";
    /**
     * GL has only its short app number here, with no business app id constant.
     */
    public final  static String GL_APPID                          = "gl";
    /**
     * Separators used when splitting or joining field data, such as the semicolon- and
     * comma-separated KEY_KEY_FIELD_ENTRY format.
     */
    public static final String DOT = ".";
    public static final String EN_COMMA = ",";
    public static final String EN_SEMICOLON = ";";
    /**
     * Full-width semicolon, a different character from EN_SEMICOLON, so splitting on one does not
     * catch the other.
     */
    public static final String CN_SEMICOLON = "；";
    // 字符串null
    public static final String NULL = "null";

    // 表单属性
    // 是否启用
    public  final static String KEY_ENABLE = "enable";
    // 启用
    public  final static String ENABLE_VALUE = "1";
    // 禁用
    public  final static String DISABLE_VALUE = "0";
    // model_type
    public  final static String KEY_MODELTYPE = "modeltype";
    // bizappid
    public  final static String KEY_BIZAPPID = "bizappid";
    // 凭证
    public  final static String KEY_VOUCHER = "voucher";

    // deploystatus
    public  final static String KEY_DEPLOYSTATUS = "deploystatus";

    //////////////////////基础资料start////////////////////////////////

    //组织
    public final static String BOS_ORG = "bos_org";
    //行政组织
    public final static String BOS_ADMINORG = "bos_adminorg";
    //核算项目
    public final static String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";
    //核算项目分类
    public final static String GROUP = "group";
    /**
     * Dotted path to the id of the group reference field; its value is GROUP, then DOT, then ID.
     */
    public final static String GROUP_ID = "group.id";
    //核算项目分类
    public final static String BOS_ASSISTANTDATAGROUP = "bos_assistantdatagroup";
    //总账凭证
    public final static String GL_VOUCHER = "gl_voucher";
    //币种
    public final static String BD_CURRENCY = "bd_currency";
    //银行账户
    public final static String BD_ACCOUNTBANKS = "bd_accountbanks";
    //网银支付账户
    public final static String AM_ACCOUNTBANK = "am_accountbank";
    //资金账户
    public final static String CAS_ACCOUNTCASH = "cas_accountcash";
    //账户映射关系
    public final static String AI_ACCOUNTMAPTYPE = "ai_accountmaptype";

    // 生成凭证登记
    public final static String FAH_REGBILL = "fah_regbill";

    //////////////////////基础资料end//////////////////////////////////


    /**
     *  FAH_EVENTMODEL表单属性
     **/
    // 来源单据类型
    public  final static String KEY_SRC_BILL_TYPE = "srcbilltype";
    // 来源应用
    public  final static String KEY_SRC_APP = "srcapp";
    // 来源单据组织字段
    public  final static String KEY_SRC_BILL_ORG_FIELD = "srcbillorgfield";
    // 来源单据状态字段
    public  final static String KEY_SRC_BILL_STATUS_FIELD = "srcbillstatusfield";
    // 单据日期字段
    public  final static String KEY_SRC_BILL_DATE_FIELD = "srcbilldatefield";
    // 回写插件
    public  final static String KEY_WRITE_BACK_PLUGIN = "writebackplugin";
    // 关键字段数据（格式：英文分号间隔；字段名,配置字段名,显示字段名(字段名key-字段编号上的中文)）
    public  final static String KEY_KEY_FIELD_ENTRY = "keyfieldentry";
    // （目标单据）事件状态字段编码（格式：entryentity.evtstatus）
    public  final static String KEY_EVT_STATUS_FIELD_NUM = "evtstatusfieldnum";
    // （上游单据）已过账状态值
    public  final static String KEY_SRC_BILL_STATUS_VAL = "srcbillstatusval";
    // （上游单据）单据日期字段编码
    public  final static String KEY_SRC_BILL_DATE_FIELD_NUM = "srcbilldatefieldnum";

    // 事件模型删除控件
    public final  static String TB_DELETE             = "tbdelete";
    // 事件模型启用禁用
    public final  static String TB_DISABLE            = "tbdisable";

    // 事件模型修改控件
    public final  static String TB_UPDATA            = "updata";


    /*****
     * 4个事件表单
     *****/
    /**
     * FAH_EVT_GEN_RULE
     */
    // 事件模型
    public  final static String FAH_EVT_GEN_RULE = "fah_evt_gen_rule";

    // 分组号
    public final static String KEY_GROUP = "group";

    // 入账日期
    public final static String KEY_BOOKEDDATE = "bookeddate";

    /**
     * FAH_EVT_DISPATCH_SCHEME
     */
    // 事件分单流程
    public  final static String FAH_EVT_DISPATCH_SCHEME = "fah_evt_dispatch_scheme";

    // 组织来源字段
    public final static String KEY_ORGSRCFIELD = "orgsrcfield";

    /**
     * FAH_EVT_ACCOUNTPURPOSE
     */
    // 取数规则配置
    public  final static String FAH_EVT_ACCOUNTPURPOSE = "fah_evt_accountpurpose";

    /**
     * FAH_UNRECORD_VOUCHER
     */
    // 登记后生成凭证
    public  final static String FAH_UNRECORD_VOUCHER = "fah_unrecord_voucher";

}
