/*
 * Names the parameter keys for the build-voucher submit pop-up and defines task groups as nested
 * int arrays, most with a serialized string form built once at class load.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;

public class BuildVoucherServiceParamConstants
{
    public static final String SubmitPopWin_ReturnValue = "SubmitPopWinValue";
    public static final String SubmitPopWin_PageId = "pageId";
    public static final String SubmitPopWin_EntityId = "entityId";
    public static final String SubmitPopWin_OperateKey = "operateKey";
    public static final String SubmitPopWin_Orgs = "orgs";
    public static final String SubmitPopWin_StartDate = "startDate";
    public static final String SubmitPopWin_EndDate = "endDate";
    public static final String SubmitPopWin_BillStatus = "billstatus";
    public static final String SubmitPopWin_OperatorName = "operatorName";
    public static final String SubmitPopWin_PreviewMode = "isPreview";
    public static final String SubmitPopWin_TempMode = "isTemp";
    public static final String SubmitPopWin_opr = "opr";
    public static final String SubmitPopWin_reopr = "reopr";
    public static final String CREATE_MODE = "create_mode";

    public static final String Request_RequestId = "requestId";

    public static final String SubmitPopWin_IncludeTaskGrp = "includeTaskGrp";

    /**
     * Each inner array is one group of task ids. The string form is computed from the array during
     * static initialization, so later changes to this non-final array do not reach
     * TaskGrps_Bill_To_XLA.
     */
    public static int[][] TaskGrps_Bill_To_XLA_Idx = { { 22, 12, 13, 14 } };
    public static final String TaskGrps_Bill_To_XLA = FahSerializeHelper.toJsonString(TaskGrps_Bill_To_XLA_Idx);
    /**
     * Only this task-group array has no serialized string counterpart here; it repeats the
     * bill-to-XLA group and adds a group holding 15.
     */
    public static int[][] TaskGrps_Bill_To_InterfaceVoucher = { { 22, 12, 13, 14 }, { 15 } };
    /**
     * Extends the bill-to-XLA group with {15, 16, 17} and {18, 19}, for three groups in total.
     */
    public static int[][] TaskGrps_Bill_To_GL_Idx = { { 22, 12, 13, 14 }, { 15, 16, 17 }, { 18, 19 } };
    public static final String TaskGrps_Bill_To_GL = FahSerializeHelper.toJsonString(TaskGrps_Bill_To_GL_Idx);
    public static int[][] TaskGrps_Reverse_Event_XLA_Idx = { { 42 }, { 15 }, { 16 }, { 17 }, { 18 }, { 43 }, { 44 }, { 19 } };
    public static final String TaskGrps_Reverse_Event_XLA = FahSerializeHelper.toJsonString(TaskGrps_Reverse_Event_XLA_Idx);
    public static int[][] TaskGrps_Reverse_GL_XLA_Event_Idx = { { 43 }, { 42 }, { 41 }, { 44 }, { 19 } };
    public static final String TaskGrps_Reverse_GL_XLA_Event = FahSerializeHelper.toJsonString(TaskGrps_Reverse_GL_XLA_Event_Idx);
    /**
     * Holds ids 43, 42 and 44 in the same order as the GL variant above, without 41 and 19.
     */
    public static int[][] TaskGrps_Reverse_XLA_Event_Idx = { { 43 }, { 42 }, { 44 } };
    public static final String TaskGrps_Reverse_XLA_Event = FahSerializeHelper.toJsonString(TaskGrps_Reverse_XLA_Event_Idx);
    public static final String Request_Progress_Value_Cache_Key = "FahRequestProgressValueCacheKey";
}
