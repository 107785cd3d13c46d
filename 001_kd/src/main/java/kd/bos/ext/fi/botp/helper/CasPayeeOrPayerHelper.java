/*
 * Builds a map of payee or payer details for pay and receipt bills from a supplier or customer
 * record: number, name, bank account, bank, account name, and the email and detailed address of a
 * default address. The type argument is compared with AsstActTypeEnum values through isAimType,
 * and the result picks both the entity to read and its address field. One overload loads the
 * record and its addresses itself; the other reads a record and an address map that the caller has
 * already loaded. The bill name decides which keys receive the bank account and bank.
 * getUserOrOrgNumber does a similar number lookup for employee and company records.
 */
package kd.bos.ext.fi.botp.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.ext.fi.botp.enums.SourceBillTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收/付款人信息获取帮助类
 */
public class CasPayeeOrPayerHelper {

    /**
     * 通过供应商或客户id获取其银行账号、开户行、账户名、邮箱、地址
     */
    public static Map<String, Object> getPayeeOrPayerInfo(Object payeeBankNum, Object payeeOrPayer, Object payeeOrPayerType,String billName) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        //供应商对象或客户对象
        String entityNameTemp = "";
        // Used both in the select string and to build the "_id" key read from address entries;
        // stays empty when the type is neither supplier nor customer, and then the lookup at the
        // check below is skipped.
        String addressPropName = "";
        //判断是否是供应商
        if (isSupplier(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
            addressPropName="supplieraddress";
        } else if (isCustomer(payeeOrPayerType)) {
            //判断是否是客户
            entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
            addressPropName="customeraddress";
        }
        Object bankaccount = null;
        DynamicObject payeebank = null;
        Object accountname = null;
        // Both the entity name and the id must be non-empty; otherwise the method returns an empty
        // map.
        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(payeeOrPayer)) {
            //查询供应商或客户的编码、银行及地址字段
            DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingle(payeeOrPayer, entityNameTemp,
                "number,name,entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.accountname,entry_address."+addressPropName);
            if (!CasHelper.isEmpty(supplierCustDO)) {
                DynamicObjectCollection entry_banks = supplierCustDO.getDynamicObjectCollection("entry_bank");
                if (!CasHelper.isEmpty(entry_banks)) {
                    // The loop has no break, so later matches overwrite earlier ones. With a bank
                    // number given, the last entry whose account equals it wins. Without one,
                    // entry 0 is taken and then any entry flagged isdefault_bank overwrites it, so
                    // entries [A, B default, C default] yield C.
                    for (int i = 0; i < entry_banks.size(); i++) {
                        Boolean isBank = false;
                        DynamicObject entry_bank = entry_banks.get(i);
                        if (CasHelper.isNotEmpty(payeeBankNum)) {
                            // The comparison uses equals on the argument, so it matches only when
                            // the argument has the same type and value as the stored bankaccount.
                            if (payeeBankNum.equals(entry_bank.get("bankaccount"))) {
                                isBank = true;
                            }
                        } else {
                            if(i==0||entry_banks.get(i).getBoolean("isdefault_bank")) {
                                isBank = true;
                            }
                        }
                        if(isBank){
                            bankaccount = entry_bank.get("bankaccount");
                            payeebank = entry_bank.getDynamicObject("bank");
                            accountname = entry_bank.getLocaleString("accountname").getLocaleValue();
                        }
                    }

                }
            }
            // Number and name are put whether or not a bank entry matched.
            String payeenumber = supplierCustDO.getString("number");
            String payeename = supplierCustDO.getString("name");
            resultMap.put("payeenumber",payeenumber);
            resultMap.put("payeename",payeename);
            // The bank number goes to "payeebanknum" for a pay bill and "payeracctbanknum" for a
            // receipt bill; any other bill name leaves both keys out.
            if (!CasHelper.isEmpty(bankaccount)) {
                //银行账号
                if(SourceBillTypeEnum.PAYBILL.getValue().equals(billName)){
                    resultMap.put("payeebanknum",bankaccount);
                }
                if(SourceBillTypeEnum.RECBILL.getValue().equals(billName)){
                    resultMap.put("payeracctbanknum",bankaccount);
                }
            }
            if (!CasHelper.isEmpty(payeebank)) {
                //开户行
                if(SourceBillTypeEnum.PAYBILL.getValue().equals(billName)){
                    resultMap.put("payeebank",payeebank);
                }
                if(SourceBillTypeEnum.RECBILL.getValue().equals(billName)){
                    resultMap.put("f7_payerbank",payeebank);
                }
            }
            // A matched account name is put only for the two known bill names. When it is empty,
            // or no entry matched, the record's localized name is put under "accountname" for any
            // bill name.
            if(!CasHelper.isEmpty(accountname)) {
                //账户名称（获取不到值就把名称赋值上去）
                if(SourceBillTypeEnum.PAYBILL.getValue().equals(billName)){
                    resultMap.put("accountname",accountname);
                }
                if(SourceBillTypeEnum.RECBILL.getValue().equals(billName)){
                    resultMap.put("accountname",accountname);
                }
            }else{
                accountname = supplierCustDO.getLocaleString("name").getLocaleValue();
                resultMap.put("accountname",accountname);
            }

            DynamicObjectCollection addressls = supplierCustDO.getDynamicObjectCollection("entry_address");
            if (addressls != null && addressls.size() > 0) {
                // Ids from all address entries are gathered so the bd_address rows load in a
                // single query.
                Set<Object> addressIds = new HashSet<>();
                for (DynamicObject a : addressls) {
                    addressIds.add(a.get(addressPropName + "_id"));
                }

                DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "default,detailaddress,addemail",new QFilter[] { new QFilter("id","in",addressIds) });
                if(addresses != null) {
                    // The first loaded address flagged default supplies email and detailed
                    // address, and the method returns at once; if none is default, both keys are
                    // absent.
                    for (DynamicObject address : addresses) {
                        if (address.getBoolean("default")) {
                            //地址邮箱
                            resultMap.put("payeeemail", address.getString("addemail"));
                            //地址（详细地址）
                            resultMap.put("payeeaddress", address.getString("detailaddress"));
                            return resultMap;
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 通过供应商或客户对象获取其银行账号、开户行、账户名、邮箱、地址
     * 注意：传入的动态对象应包含如下字段：
     * number
     * name
     * entry_bank.isdefault_bank (客商银行账户中的是否默认银行账户)
     * entry_bank.bankaccount (客商银行账户中的银行账号)
     * entry_bank.bank
     * entry_bank.accountname
     * entry_address.supplieraddress/entry_address.customeraddress 注意：此处需要看获是客商类型
     * 传入的bd_address动态对象QFilter[] { new QFilter("id","in",addressIds) } 此处的addressIds为客商中的地址id集合
     * default
     * detailaddress
     * addemail
     */
    @SdkDeprecated
    public static Map<String, Object> getPayeeOrPayerInfo(Object payeeBankNum, Object payeeOrPayer, Object payeeOrPayerType, String billName,DynamicObject dynamicObject,Map<Long,DynamicObject> addressDynamicObject) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        //供应商对象或客户对象
        String entityNameTemp = "";
        String addressPropName = "";
        //判断是否是供应商
        if (isSupplier(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
            addressPropName="supplieraddress";
        } else if (isCustomer(payeeOrPayerType)) {
            //判断是否是客户
            entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
            addressPropName="customeraddress";
        }
        Object bankaccount = null;
        DynamicObject payeebank = null;
        Object accountname = null;
        // payeeOrPayer is only checked for being non-empty here; the record itself comes from the
        // dynamicObject argument.
        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(payeeOrPayer)) {
            //使用传入的供应商或客户对象
            DynamicObject supplierCustDO = dynamicObject;
            if (!CasHelper.isEmpty(supplierCustDO)) {
                DynamicObjectCollection entry_banks = supplierCustDO.getDynamicObjectCollection("entry_bank");
                if (!CasHelper.isEmpty(entry_banks)) {
                    // Unlike the loading overload, this loop matches only an explicit bank number,
                    // with no first-entry or default fallback, and it stops at the first match.
                    for (int i = 0; i < entry_banks.size(); i++) {
                        Boolean isBank = false;
                        DynamicObject entry_bank = entry_banks.get(i);
                        if (CasHelper.isNotEmpty(payeeBankNum)) {
                            if (payeeBankNum.equals(entry_bank.get("bankaccount"))) {
                                isBank = true;
                            }
                        }
                        if(isBank){
                            bankaccount = entry_bank.get("bankaccount");
                            payeebank = entry_bank.getDynamicObject("bank");
                            accountname = entry_bank.getLocaleString("accountname").getLocaleValue();
                            break;
                        }
                    }

                }
            }
            String payeenumber = supplierCustDO.getString("number");
            String payeename = supplierCustDO.getString("name");
            resultMap.put("payeenumber",payeenumber);
            resultMap.put("payeename",payeename);
            if (!CasHelper.isEmpty(bankaccount)) {
                //银行账号
                if(SourceBillTypeEnum.PAYBILL.getValue().equals(billName)){
                    resultMap.put("payeebanknum",bankaccount);
                }
                if(SourceBillTypeEnum.RECBILL.getValue().equals(billName)){
                    resultMap.put("payeracctbanknum",bankaccount);
                }
            }
            if (!CasHelper.isEmpty(payeebank)) {
                //开户行
                if(SourceBillTypeEnum.PAYBILL.getValue().equals(billName)){
                    resultMap.put("payeebank",payeebank);
                }
                if(SourceBillTypeEnum.RECBILL.getValue().equals(billName)){
                    resultMap.put("f7_payerbank",payeebank);
                }
            }
            if(!CasHelper.isEmpty(accountname)) {
                //账户名称（获取不到值就把名称赋值上去）
                if(SourceBillTypeEnum.PAYBILL.getValue().equals(billName)){
                    resultMap.put("accountname",accountname);
                }
                if(SourceBillTypeEnum.RECBILL.getValue().equals(billName)){
                    resultMap.put("accountname",accountname);
                }
            }else{
                accountname = supplierCustDO.getLocaleString("name").getLocaleValue();
                resultMap.put("accountname",accountname);
            }
            DynamicObjectCollection addressls = supplierCustDO.getDynamicObjectCollection("entry_address");
            if (addressls != null && addressls.size() > 0) {
                DynamicObject address = null;
                // The first address entry whose id is found in the caller's map is used. Its email
                // and address are written only when it is flagged default; a non-default hit ends
                // the search without trying later entries.
                for(DynamicObject a:addressls){
                    // The map is keyed by Long, so a lookup succeeds only when the stored id is a
                    // Long of equal value.
                    address = addressDynamicObject.get(a.get(addressPropName + "_id"));
                    if(address != null){
                        break;
                    }
                }
                if(null != address) {
                    if (address.getBoolean("default")) {
                        //地址邮箱
                        resultMap.put("payeeemail", address.getString("addemail"));
                        //地址（详细地址）
                        resultMap.put("payeeaddress", address.getString("detailaddress"));
                    }
                }
            }
        }
        return resultMap;
    }


    /**
     * 通过用户id或组织id获取 组织编码或者用户编码
     */
    @SdkDeprecated
    public static Map<String, Object> getUserOrOrgNumber(Object id, Object type) {
        // Returns only "payeenumber"; the map is empty for other types, an empty id, or a record
        // that is not found.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        //用户对象或组织对象
        String entityNameTemp = "";
        //判断是否是员工
        if (isUser(type)) {
            entityNameTemp = AsstActTypeEnum.EMPLOYEE.getValue();
        }
        if (isOrg(type)) {
            entityNameTemp = AsstActTypeEnum.COMPANY.getValue();
        }
        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(id)) {
            DynamicObject userOrgDO = BusinessDataServiceHelper.loadSingle(id, entityNameTemp,"number");
            if (!CasHelper.isEmpty(userOrgDO)) {
                String payeenumber = userOrgDO.getString("number");
                resultMap.put("payeenumber",payeenumber);
            }
        }
        return resultMap;
    }

    @SdkDeprecated
    public static boolean isSupplier(Object payeeType){
        return isAimType(AsstActTypeEnum.SUPPLIER,payeeType);
    }

    @SdkDeprecated
    public static boolean isCustomer(Object payeeType){
        return isAimType(AsstActTypeEnum.CUSTOMER,payeeType);
    }

    public static boolean isUser(Object payeeType){
        return isAimType(AsstActTypeEnum.EMPLOYEE,payeeType);
    }

    public static boolean isOrg(Object payeeType){
        return isAimType(AsstActTypeEnum.COMPANY,payeeType);
    }


    /**
     * 判断payeeType是否是asstactType，enmu类型见：kd.bos.ext.fi.botp.enums.AsstActTypeEnum
     */
    public static boolean isAimType(AsstActTypeEnum asstactType,Object payeeType){
        // getValue returns a String, so any payeeType that is not an equal String gives false.
        return asstactType.getValue().equals(payeeType);
    }

}
