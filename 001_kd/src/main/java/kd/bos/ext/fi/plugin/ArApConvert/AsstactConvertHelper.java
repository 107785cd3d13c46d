/*
 * Fills empty bank account and bank fields on converted documents from the trading partner's own
 * master data, and checks which partner types a control setting allows. The bulk entry point first
 * groups, per partner type, the ids of partners on rows where the account or bank is empty. It
 * then loads account data in batches: payee records for users, and bank entries for customers and
 * suppliers without an internal company. Customers and suppliers linked to an internal company are
 * instead filled in place, row by row, by a lookup that follows an application parameter. A final
 * pass writes the batch results onto rows still missing either field, on the header or on each
 * entry row.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;
import kd.bos.ext.fi.plugin.ArApConvert.util.EmptyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class AsstactConvertHelper {

    /**
     * Key under which getDiffAsstActIdMap returns the partner ids whose internal_company is set.
     */
    public final static String INTERNAL = "internal";

    /**
     * Key under which getDiffAsstActIdMap returns the found partner ids whose internal_company is
     * empty.
     */
    public final static String NO_INTERNAL = "noInternal";

    /**
     * Entity-level entry point: when entryField is empty, the header fields are read and written;
     * otherwise every row of that entry collection is. Each row is filled only if its account or
     * its bank is empty, and rows that already have both are left unchanged.
     */
    public static void setAccountBankField(ExtendedDataEntity[] entities, String entryField, String asstacttypeField, String asstactField, String accountField, String bebankField) {
        // 获取所有使用到的往来单位
        // 往来档案类型-对于往来档案
      Map<String, Set<Long>> asstactMap = new HashMap<>(2);
        // Reading partner ids through the ".id" path gives the plain key used both for grouping
        // and for the later lookup in accbebankMapByAsstactId.
        String asstactIdField = asstactField + ".id";
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            if (ObjectUtils.isEmpty(entryField)) {
                // 如果单据没有维护银行则赋值
                if (ObjectUtils.isEmpty(bill.get(accountField)) || ObjectUtils.isEmpty(bill.get(bebankField))) {
                    // Ids are grouped by the partner type value on the row, so each type can be
                    // resolved with one batch query. The set removes duplicate partners across
                    // documents and rows.
                    Set<Long> asstactIds = asstactMap.computeIfAbsent(bill.getString(asstacttypeField), v -> new HashSet<>(16));
                    asstactIds.add(bill.getLong(asstactIdField));
                }
            } else {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
                for (DynamicObject entry : entries) {
                    if (ObjectUtils.isEmpty(entry.get(accountField)) || ObjectUtils.isEmpty(entry.get(bebankField))) {
                        Set<Long> asstactIds = asstactMap.computeIfAbsent(entry.getString(asstacttypeField), v -> new HashSet<>(16));
                        asstactIds.add(entry.getLong(asstactIdField));
                    }
                }
            }
        }

        // When every header or row already has both fields, nothing is queried and nothing is
        // written.
        if (ObjectUtils.isEmpty(asstactMap)) {
            return;
        }

        // The results of all partner types are merged into one map keyed only by partner id. The
        // assignment loop below finds values by that id alone.
        Map<Long, Map<String, Object>> accbebankMapByAsstactId = new HashMap<>(16);
        for(Map.Entry<String, Set<Long>> asstactEntry: asstactMap.entrySet()){
            // Only the user, customer and supplier types are resolved, and rows with any other
            // partner type are skipped. Because those rows get no map entry, they stay unchanged
            // in the assignment pass.
            switch (asstactEntry.getKey()){
                case "bos_user":
                    // Users take their account from the payee records; see getErPayeerAccbebankMap
                    // for which record wins.
                    accbebankMapByAsstactId.putAll(getErPayeerAccbebankMap(asstactEntry.getValue()));
                    break;
                case "bd_customer":
                case "bd_supplier":
                    // 区分是否为内部资产
                    Map<String, Set<Long>> diffAsstActIdMap = getDiffAsstActIdMap(asstactEntry.getKey(), asstactEntry.getValue());
                    // 非内部资产逐个取自己的值
                    accbebankMapByAsstactId.putAll(getCusOrSupAccbebankMap(asstactEntry.getKey(), diffAsstActIdMap.get(NO_INTERNAL)));

                    // 内部资产-批量取自表达式对应的字段平台选项
                    setInternalCusOrSupAccountBankField(diffAsstActIdMap.get(INTERNAL), entities, entryField, asstactField,accountField, bebankField);
                    break;
                default:
                    break;
            }
        }
        // 赋值
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            if (ObjectUtils.isEmpty(entryField)) {
                // 如果单据没有维护银行则赋值
                if (ObjectUtils.isEmpty(bill.get(accountField)) || ObjectUtils.isEmpty(bill.get(bebankField))) {
                    // A missing map entry means no data was found, or the partner is internal and
                    // was already handled by setInternalCusOrSupAccountBankField. In both cases
                    // the row is not touched here.
                    Map<String, Object> accountBankInfo = accbebankMapByAsstactId.get(bill.getLong(asstactIdField));
                    if (!ObjectUtils.isEmpty(accountBankInfo)) {
                        // Both fields are overwritten together, even if only one of them was
                        // empty. accountStr is a string and bebank is the bank DynamicObject taken
                        // from the batch map.
                        bill.set(accountField, accountBankInfo.get("accountStr"));
                        bill.set(bebankField, accountBankInfo.get("bebank"));
                    }
                }
            } else {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
                for (DynamicObject entry : entries) {
                    if (ObjectUtils.isEmpty(entry.get(accountField)) || ObjectUtils.isEmpty(entry.get(bebankField))) {
                        Map<String, Object> accountBankInfo = accbebankMapByAsstactId.get(entry.getLong(asstactIdField));
                        if (!ObjectUtils.isEmpty(accountBankInfo)) {
                            entry.set(accountField, accountBankInfo.get("accountStr"));
                            entry.set(bebankField, accountBankInfo.get("bebank"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 上游往来单位区分是否为内部资产(只为客户供应商)
     *
     * @param asstActType  往来类型
     * @param asstActIdSet 往来单位ID-源单往来单位ID
     * @return key-internal(内部单位ID), noInternal(非内部单位ID)
     */
    private static Map<String, Set<Long>> getDiffAsstActIdMap(String asstActType, Set<Long> asstActIdSet) {
        // The result holds both keys only when the id set is not null. A null set returns an empty
        // map, so a get on either key returns null.
        Map<String, Set<Long>> orgIdSetMap = new HashMap<>();
        if(asstActIdSet == null){
            return  orgIdSetMap;
        }
        Set<Long> internalAsstActIdSet = new HashSet<>(16);
        Set<Long> noInternalAsstActIdSet = new HashSet<>(16);
        // An id that the cache lookup does not return gets no entry in the result, so it ends up
        // in neither the internal nor the non-internal set.
        Map<Long, Boolean> existInternalBusinessUnit = isExistInternalBusinessUnit(asstActType, asstActIdSet.toArray(new Long[0]));
        for (Map.Entry<Long, Boolean> entry : existInternalBusinessUnit.entrySet()) {
            if (entry.getValue()) {
                internalAsstActIdSet.add(entry.getKey());
            } else {
                noInternalAsstActIdSet.add(entry.getKey());
            }
        }
        orgIdSetMap.put(INTERNAL, internalAsstActIdSet);
        orgIdSetMap.put(NO_INTERNAL, noInternalAsstActIdSet);
        return orgIdSetMap;
    }

    /**
     * 判断是否存在内部业务单元
     *
     * @param entityName 实体编码
     * @param assIds     往来单位ID集合
     * @return key-往来单位ID; value-是否为内部资产
     */
    private static Map<Long, Boolean> isExistInternalBusinessUnit(String entityName, Long[] assIds) {
        // Maps each found partner id to whether its internal_company reference is set. An empty
        // type name or an empty id array returns an empty map without querying.
        Map<Long, Boolean> result = new HashMap<>(assIds.length);
        if (StringUtils.isEmpty(entityName) || EmptyUtils.isEmpty(assIds)) {
            return result;
        }
        // Only id and internal_company are loaded, because nothing else is needed to classify the
        // partners.
        Map<Object, DynamicObject> assactMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,internal_company", new QFilter[]{new QFilter("id", "in", assIds)});
        for (Map.Entry<Object, DynamicObject> entrySet : assactMap.entrySet()) {
            DynamicObject asstact = entrySet.getValue();
            result.put(asstact.getLong("id"), EmptyUtils.isNotEmpty(asstact.getDynamicObject("internal_company")));
        }
        return result;
    }

    /**
     * 内部往来户的收/付款账户、收/付款银行跟随系统参数表达式规则
     * 当单据的往来单位为内部客户/供应商时单据上的银行账号与银行置空按参数规则处理,直接进行取值
     *
     * @param internalAsstActIds 内部往来户ID集合
     * @param entities           数据包
     * @param entryField         分录字段
     * @param asstactField       往来单位字段
     * @param accountField       银行账号字段
     * @param bebankField        银行字段
     */
    private static void setInternalCusOrSupAccountBankField(Set<Long> internalAsstActIds, ExtendedDataEntity[] entities, String entryField, String asstactField, String accountField, String bebankField) {
        // Each document and row is scanned again, and only partners in the internal set are filled
        // here. The header case uses the bill's currency and org. The entry case uses the bill's
        // settlecurrency and settleorg for every row, because those are header values.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            if (ObjectUtils.isEmpty(entryField)) {
                DynamicObject currency = bill.getDynamicObject("currency");
                if (internalAsstActIds.contains(bill.getLong(asstactField + ".id"))) {
                    // Calls the private six-argument overload, not the public bulk method. That
                    // overload checks again that the fields are empty and does not consult the
                    // batch maps.
                    setAccountBankField(bill.getDynamicObject(asstactField), bill.getLong("org.id"), bill, currency.getPkValue(),accountField, bebankField );
                }
            } else {
                DynamicObject currency = bill.getDynamicObject("settlecurrency");
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
                for (DynamicObject entry : entries) {
                    if (internalAsstActIds.contains(entry.getLong(asstactField + ".id"))) {
                        setAccountBankField(entry.getDynamicObject(asstactField), bill.getLong("settleorg.id"), entry, currency.getPkValue(),accountField, bebankField );
                    }
                }
            }
        }
    }

    /**
     * 设置收款账户和收款银行字段
     *
     * @param asstact        往来单位
     * @param entity         单个单据/单据的其中一条分录
     * @param settleCurrencyPk 收款币别
     * @param accountField   单据收款账户标识
     * @param bebankField    单据收款银行标识
     * @param settleOrgId    结算组织id.
     */
    private static void setAccountBankField(DynamicObject asstact, Long settleOrgId,DynamicObject entity, Object settleCurrencyPk, String accountField, String bebankField) {
        // Skips only when both fields hold non-null values; if either one is null, both are
        // written.
        if (entity.get(accountField) != null && entity.get(bebankField) != null) {
            return;
        }
        if (asstact != null) {
            Map<Object, Object> accountBankInfo = getDefaultBankInfoMap(asstact, settleOrgId, settleCurrencyPk);
            // The internal path writes the bank id into the field's "_id" property, unlike the
            // batch path, which sets the whole object. The account is read under the key
            // "account", not "accountStr".
            entity.set(accountField, accountBankInfo.get("account"));
            entity.set(bebankField + "_id", accountBankInfo.get("bebank"));
        }
    }

    /**
     * 收款账户-根据内部单位来区分取数据来源
     * @param payee
     * @param settleOrgId
     * @param settleCurrencyPk(结算币别)
     * @return
     */
    private static Map<Object,Object> getDefaultBankInfoMap(DynamicObject payee, Long settleOrgId, Object settleCurrencyPk){
        // Chooses the data source in three cases. A partner without an internal org reads its own
        // bank entries. With the parameter value 1, the internal org's default receiving bank
        // account matching the currency is read. With the value 2, the partner's own bank entries
        // are read. Any other parameter value, or a null payee, returns an empty map, which leaves
        // both fields null.
        if(payee!=null){
            DynamicObject internalOrg = getInternalOrg(payee);
            if(internalOrg==null){
                return getAccBeBankMapForCusOrSup(payee);
            }
            int internalAccSource = getInternalAccountSourceParam(settleOrgId);
            if(internalAccSource==1){
                return getBankByAccountBank(payee, settleCurrencyPk);
            }
            if(internalAccSource==2){
                return getAccBeBankMapForCusOrSup(payee);
            }
        }
        return new HashMap<>();
    }

    private static Map<Object,Object> getBankByAccountBank(DynamicObject payee, Object settleCurrencyPk) {
        Map<Object,Object> map = new HashMap<>();
        List<QFilter> payeeAccBankQFilter = getPayeeAccBankQFilter(payee,true,settleCurrencyPk);
        // Loads at most one bank account through the filters built by getPayeeAccBankQFilter with
        // isDefaultPay set to true, so only accounts flagged isdefaultrec qualify. The bank id
        // comes from bank.bebank and is put into the map only when that reference is set.
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks","id,bank.id,bankaccountnumber,bank.bebank", payeeAccBankQFilter.toArray(new QFilter[0]));
        if(!ObjectUtils.isEmpty(account)){
            map.put("account",account.getString("bankaccountnumber"));
            if(!ObjectUtils.isEmpty(account.getDynamicObject("bank.bebank"))){
                map.put("bebank",account.getDynamicObject("bank.bebank").getPkValue());
            }
        }
        return map;
    }

    /**
     * 取客户/供应商的默认银行信息,无默认时取第一行.
     * @param asstact   往来单位
     * @return key-account(账号), bebank(开户行ID), settlementtypeid(结算方式)
     */
    private static Map<Object, Object> getAccBeBankMapForCusOrSup(DynamicObject asstact) {
        Map<Object, Object> map = new HashMap<>();
        //供应商或客户
        asstact = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), asstact.getDataEntityType().getName());
        DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
        // The first row that is flagged default wins and ends the loop. Until one is found, row 0
        // is kept as a fallback. Example: rows [A not default, B default] give account B, because
        // A is written at i == 0 and B then overwrites it and breaks the loop.
        for (int i = 0; i < bankColls.size(); i++) {
            DynamicObject bankInfo = bankColls.get(i);
            if (!bankInfo.getBoolean("isdefault_bank")) {
                // Non-default rows after the first are ignored, so without any default row only
                // row 0 is used.
                if (i == 0) {
                    map.put("account", bankInfo.getString("bankaccount"));
                    DynamicObject bank = bankInfo.getDynamicObject("bank");
                    if (!ObjectUtils.isEmpty(bank)) {
                        map.put("bebank", bank.getLong("id"));
                    }
                }
                continue;
            }
            map.put("account", bankInfo.getString("bankaccount"));

            DynamicObject bank = bankInfo.getDynamicObject("bank");
            if(!ObjectUtils.isEmpty(bank)){
                map.put("bebank", bank.getLong("id"));
            }
            break;
        }
        // The settlement type is added even when there are no bank rows, so the map is never empty
        // for a loaded partner.
        map.put("settlementtypeid", asstact.getDynamicObject("settlementtypeid"));
        return map;
    }

    /**
     * 内部往来银行系统参数表达式
     * 1：固定带入收/付款银行与账号；2 跟随底层档案的收/付款银行与账号；未配置时按2处理
     * @param org   组织id
     * @return 参数值
     */
    private static int getInternalAccountSourceParam(long org) {
        // Reads the application parameter internalaccsource for the given organization. A
        // non-empty value must parse as an integer, otherwise Integer.parseInt throws; an empty
        // value falls back to 2.
        String internalAccSource = (String) SystemParameterHelper.getAppParameter("0efa1992000000ac", org, "internalaccsource");
        return EmptyUtil.isNoEmpty(internalAccSource) ? Integer.parseInt(internalAccSource) : 2;
    }

    /**
     * 获取内部单位.
     * @param baseData  基础资料
     * @return DynamicObject
     */
    private static DynamicObject getInternalOrg(DynamicObject baseData) {
        // The entity name of the passed object decides which type is looked up, so only customers
        // and suppliers can return an internal org.
        String entity = baseData.getDataEntityType().getName();
        return getInternalOrg(entity, baseData.getPkValue());
    }

    /**
     * @param assActType    往来类型
     * @param assActPk      往来单位主键
     */
    private static DynamicObject getInternalOrg(String assActType, Object assActPk) {
        if(!"bd_customer".equals(assActType) && !"bd_supplier".equals(assActType)){
            return null;
        }
        // Loads only internal_company for the partner. A partner that does not exist, or one
        // without the link, returns null.
        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(assActPk, assActType,"internal_company");
        if(baseData==null){
            return null;
        }
        return baseData.getDynamicObject("internal_company");
    }

    /**
     * 获取收款人账户的过滤条件.
     * @param payee        收款人
     * @param isDefaultPay 是否默认收款
     * @param currency     币别
     * @return QFilter集合
     */
    private static List<QFilter> getPayeeAccBankQFilter(DynamicObject payee, boolean isDefaultPay, Object currency) {
        // Accounts must be in normal or closing status, allow receiving (in_out or in), and
        // include the given currency in their currency set.
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("acctstatus", "in", new String[]{"normal", "closing"}));
        qFilters.add(new QFilter("accttype", "in", new String[]{"in_out", "in"}));
        qFilters.add(new QFilter("currency.fbasedataid.id", "in", currency));
        if (payee != null) {
            // When the payee is linked to an internal org, the lookup filter for bd_accountbanks
            // limits accounts to those visible to that org. Without that link no org filter is
            // added.
            DynamicObject useOrg = getInternalOrg(payee);
            if (useOrg != null) {
                QFilter useOrgFilter = BaseDataServiceHelper.getLookUpListFilter("bd_accountbanks", (Long) useOrg.getPkValue(), null);
                qFilters.add(useOrgFilter);
            }
        }

        if (isDefaultPay) {
            qFilters.add(new QFilter("isdefaultrec", "=", true));
        }
        return qFilters;
    }

    /**
     * 收款账号(人员)
     *
     * @param userIds 人员ID集合
     * @return key-人员ID, value-开户行与账户信息【accountStr-账号, bebank-开户行(DynamicObject)】
     */
    public static Map<Long, Map<String, Object>> getErPayeerAccbebankMap(Set<Long> userIds) {
        // A null or empty input returns an empty map without querying.
        if (ObjectUtils.isEmpty(userIds)) {
            return new HashMap<>(2);
        }
        Map<Long, Map<String, Object>> accbebankMapByUserId = new HashMap<>(userIds.size());
        // Only payee records whose payer is in the set, whose status is C and which are enabled
        // are loaded.
        QFilter uFilter = new QFilter("payer", "in", userIds);
        // 收款账户-状态
        uFilter = uFilter.and("status", "=", "C");
        // 收款账户-是否启用
        uFilter = uFilter.and("enable", "=", true);
        Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache("er_payeer", "id,payer,payerbank,payeraccount,isdefault", new QFilter[]{uFilter});
        Map<String, Object> map;
        for (DynamicObject payeer : payeerMap.values()) {
            Long userId = payeer.getLong("payer.id");
            map = accbebankMapByUserId.get(userId);
            // The first record seen for a user is kept, and a later record replaces it only if it
            // is flagged default. So with several default records, the last one iterated wins.
            // Which record is "first" depends on the iteration order of the loaded map.
            if (!ObjectUtils.isEmpty(map) && !payeer.getBoolean("isdefault")) {
                continue;
            }
            map = new HashMap<>(4);
            map.put("accountStr", payeer.getString("payeraccount"));
            map.put("bebank", payeer.getDynamicObject("payerbank"));
            // Besides the account and bank object, the bank id and name are added for callers that
            // read them; the bulk setter uses only accountStr and bebank.
            map.put("bebankId", payeer.getLong("payerbank.id"));
            map.put("bebankName", payeer.getString("payerbank.name"));
            accbebankMapByUserId.put(userId, map);
        }
        return accbebankMapByUserId;
    }

    /**
     * 收款账号(客户/供应商)
     *
     * @param asstactIds 客户/供应商ID集合
     * @return key-客户/供应商ID, value-开户行与账户信息【accountStr-账号, bebank-开户行(DynamicObject)】
     */
    public static Map<Long, Map<String, Object>> getCusOrSupAccbebankMap(String asstactType, Set<Long> asstactIds) {
        // A null or empty input returns an empty map, which is also the case for the internal ids
        // when they are passed.
        if (ObjectUtils.isEmpty(asstactIds)) {
            return new HashMap<>(2);
        }
        Map<Long, Map<String, Object>> accbebankMapByAsstactId = new HashMap<>(asstactIds.size());
        // 获取银行字段配置
        Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(asstactType,
                "id,settlementtypeid,tx_register_no,bizpartner_address,bizpartner_phone,entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank",
                new QFilter[]{new QFilter("id", "in", asstactIds)});
        Map<String, Object> map;
        for (DynamicObject asstact : asstactMap.values()) {
            map = new HashMap<>(4);
            DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
            // The first bank row is always taken, because the map starts empty. Later rows
            // overwrite it only when flagged default, and the loop does not stop. Example: rows
            // [A, B default, C default] give C.
            for (DynamicObject bankInfo : bankColls) {
                if (!ObjectUtils.isEmpty(map) && !bankInfo.getBoolean("isdefault_bank")) {
                    continue;
                }
                map.put("accountStr", bankInfo.getString("bankaccount"));
                map.put("bebank", bankInfo.getDynamicObject("bank"));
                map.put("bebankId", bankInfo.getLong("bank.id"));
                map.put("bebankName", bankInfo.getString("bank.name"));
            }
            // Partner-level values are added after the bank loop, so a partner with no bank rows
            // still gets an entry. That entry has null accountStr and bebank, and the bulk setter
            // then writes nulls.
            map.put("settlementtypeid", asstact.getDynamicObject("settlementtypeid"));

            map.put("tx_register_no",asstact.getString("tx_register_no"));
            // The address is taken as its Simplified Chinese value from the multilingual field.
            map.put("bizpartner_address",asstact.getLocaleString("bizpartner_address").getLocaleValue_zh_CN());
            map.put("bizpartner_phone",asstact.getString("bizpartner_phone"));
            accbebankMapByAsstactId.put(asstact.getLong("id"), map);
        }
        return accbebankMapByAsstactId;
    }

    /**
     * 设置收款账户和收款银行字段
     *
     * @param asstact        往来单位
     * @param entity         单个单据/单据的其中一条分录
     * @param accountField   单据收款账户标识
     * @param bebankField    单据收款银行标识
     */
    @SdkDeprecated
    public static void setAccountBankField(DynamicObject asstact, DynamicObject entity, String accountField, String bebankField) {
        // Single-object variant of the setter. It does not consult the internal-org parameter, and
        // it sets the bank as a whole object rather than by id.
        if (entity.get(accountField) != null && entity.get(bebankField) != null) {
            return;
        }
        if (asstact != null) {
            Map<String, Object> accountBankInfo = getAccountBankInfo(asstact);
            entity.set(accountField, accountBankInfo.get("accountStr"));
            entity.set(bebankField, accountBankInfo.get("bebank"));
        }
    }

    /**
     * 获取银行账号和银行字段信息
     *
     * @param asstact   往来资产
     * @return map
     */
    private static Map<String, Object> getAccountBankInfo(DynamicObject asstact) {
        // These defaults mean that a partner type other than user, customer or supplier, or a
        // partner with no data, yields an empty account string and a null bank.
        String accountStr = "";
        DynamicObject bebank = null;
        String asstactType = asstact.getDataEntityType().getName();
        if ("bos_user".equals(asstactType)) {
            DynamicObject erPayeeInfo = getErPayeeInfo(asstact.getLong("id"));
            if (erPayeeInfo != null) {
                bebank = erPayeeInfo.getDynamicObject("payerbank");
                accountStr = erPayeeInfo.getString("payeraccount");
            }
        } else if ("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
            // asstact 是快照数据，需要重新加载一次
            asstact = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), asstactType);
            DynamicObjectCollection bankInfoCollection = asstact.getDynamicObjectCollection("entry_bank");
            DynamicObject bankInfo = null;
            // Row 0 is the fallback. The loop then replaces it with the first row flagged default,
            // if there is one.
            if (bankInfoCollection.size() > 0) {
                bankInfo = bankInfoCollection.get(0);
            }
            for (int i = 0; i < bankInfoCollection.size(); i++) {
                DynamicObject bank = bankInfoCollection.get(i);
                if (bank.getBoolean("isdefault_bank")) {
                    bankInfo = bank;
                    break;
                }
            }
            if (bankInfo != null) {
                accountStr = bankInfo.getString("bankaccount");
                bebank = bankInfo.getDynamicObject("bank");
                if(!ObjectUtils.isEmpty(bebank)){
                }
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("accountStr", accountStr);
        map.put("bebank", bebank);
        return map;
    }

    /**
     * 根据人员收款人信息获取第一条收款人信息
     *
     * @param userId   人员id
     * @return 人员收款人信息
     */
    private static DynamicObject getErPayeeInfo(long userId) {
        DynamicObject dynamicObject = null;
        // Selects payee records for the user with status C. Sorting by isdefault descending with a
        // limit of one returns a default record when one exists, otherwise any single record.
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", 'C'));
        QFilter[] qFilters = new QFilter[]{uFilter};
        String selectFields = "id,payerbank,payeraccount";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys, 1);
        // Returns null when the user has no matching payee record.
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }
        return dynamicObject;
    }

    /**
     * 控制策略 - 往来类型范围控制
     * @param entities
     */
    public static void checkAsstactType(List<DynamicObject> entities) {
        // Reads the enable flag of the execution control records with this number. When no such
        // record exists, no check is made.
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "enable", new QFilter[]{new QFilter("number", "=", "SZJK-PRE-0120")});
        if (ObjectUtils.isEmpty(execcontrols)) {
            return;
        }
        List<String> asstactTypeList = Arrays.asList("bd_customer", "bd_supplier", "bos_user");
        // The type check runs once for each enabled control record. Disabled records skip it.
        for(DynamicObject ctrl: execcontrols){
            if(ctrl.getBoolean("enable")){
               for(DynamicObject entity: entities){
                   String asstactType = entity.getString("asstacttype");
                   // Every entity's asstacttype must be customer, supplier or user. The first
                   // entity with any other value, including an empty one, aborts with a localized
                   // business exception.
                   if (!asstactTypeList.contains(asstactType)) {
                       throw new KDBizException(ResManager.loadKDString("下推失败，目标单的往来类型须为客户、供应商或人员，请检查。", "AsstactConvertHelper_0", "bos-ext-fi"));
                   }
               }
            }
        }
    }
}
