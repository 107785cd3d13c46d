/*
 * Checks each bill of the current operation against account management strategies for overdraft,
 * payment limit and retained-balance limit, as set out in bill control strategy settings. validate
 * loads the enabled settings for this entity and operation, filters them per bill by each
 * setting's stored condition, and reads the account, amount and currency through field names held
 * in the setting. getStrategyCheckResult resolves the account's strategy, queries the remote
 * balance and count model services once per strategy, account and currency, and caches the outcome
 * in a map kept for one validate call. validateStrategy compares each amount with that cached
 * figure and draws it down, so later bills in the batch see what earlier ones used.
 */
package kd.bos.ext.tmc.bizrule.ifm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.tmc.enums.BillStrategyEnum;
import kd.bos.ext.tmc.enums.LimitWayEnum;
import kd.bos.ext.tmc.model.StrategyCheckResult;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description:
 * 按单据控制策略校验账户管理策略（透支、支付限额、留存限额）
 */
public class InnerStrategyValidator extends AbstractValidator {

    /**
     * Shared logger; messages record elapsed time, skipped checks, strategy lookups and which
     * control types apply.
     */
    private static final Log logger = LogFactory.getLog(InnerStrategyValidator.class);

    /**
     * Runs once for the whole batch: the entity name comes from the first data entity only, so at
     * least one entity is needed and every entity is treated as that bill type. resultMap is
     * created before the loop so cached results and their drawn-down balances carry from one bill
     * to the next.
     */
    @Override
    public void validate() {
        // Start is logged as an epoch millisecond value; the end log reports elapsed milliseconds
        // instead.
        long startTime = System.currentTimeMillis();
        logger.info("InnerStrategyValidator执行校验单据控制策略start：{} ms", startTime);
        // 获取当前操作
        String operateKey = this.getOperateKey();
        // 单据标识
        String entityNumber = this.dataEntities[0].getDataEntity().getDataEntityType().getName();
        // 查询单据控制策略
        Map<Object, DynamicObject> strategySetting = queryStrategySetting(operateKey, entityNumber);

        // Keyed by setting id, account number and currency number; filled only by
        // getStrategyCheckResult.
        Map<String, StrategyCheckResult> resultMap = new HashMap<>(16);

        for (ExtendedDataEntity dataEntitie : dataEntities) {
            DynamicObject bill = dataEntitie.getDataEntity();
            // Every setting loaded for this entity and operation is tried against every bill, so
            // one bill may be checked by several settings.
            for (DynamicObject billStrategy : strategySetting.values()) {
                // 1、条件过滤, 校验当前单据是否符合控制策略
                boolean isMatchCondition = judgeIsMatchCondition(billStrategy, bill);
                if (!isMatchCondition) {
                    continue;
                }

                // 2、取值, 校验值校验
                // 账户管理策略字段
                String acctPropVal = billStrategy.getString("inneracctpropval");
                // 单据取值字段
                String amountPropVal = billStrategy.getString("checkfieldval");
                // 币别取值字段
                String currencyPropVal = billStrategy.getString("checkcurrencyprop");

                // All three field names are required; a missing one raises an error naming the
                // setting and skips only that setting for this bill.
                if (EmptyUtil.isAnyoneEmpty(acctPropVal, amountPropVal, currencyPropVal)) {
                    this.addErrorMessage(dataEntitie, ResManager.loadKDString("账户管理策略对应的单据控制策略“%s”存在字段值缺失，请先到开发平台元数据“ifm_strategysetting”预览列表后维护完整。", "AM-E-554125", "bos-ext-tmc",
                            billStrategy.getString("name")));
                    continue;
                }

                // 3、取单据币别
                DynamicObject billCurrency = bill.getDynamicObject(currencyPropVal);

                //分录单据
                if (acctPropVal.contains(".") && amountPropVal.contains(".")) {
                    // 分录字段值
                    String entryPropStr = acctPropVal.split("\\.")[0];
                    // Entry mode uses "entry.field" paths: the collection name is taken from the
                    // account path's prefix only, and the amount path's prefix is never read.
                    String entryAcctFiledPropStr = acctPropVal.split("\\.")[1];
                    String entryFiledAmtPropStr = amountPropVal.split("\\.")[1];
                    // 分录信息
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryPropStr);
                    // Entries with an empty account are dropped, then amounts are summed per
                    // account, so each account is checked once with its total. Example: entries A
                    // 100, A 50, B 30 give A 150 and B 30.
                    Map<DynamicObject, BigDecimal> groupMap = entrys
                            .stream()
                            // 账户非空校验
                            .filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject(entryAcctFiledPropStr)))
                            .collect(Collectors.groupingBy(
                                    //分录单据账号不为空进行分组
                                    a -> a.getDynamicObject(entryAcctFiledPropStr),
                                    // 同账户分录金额汇总，一次性处理
                                    Collectors.mapping(m -> m.getBigDecimal(entryFiledAmtPropStr),
                                            Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))
                            ));
                    // 按分录账号分组校验
                    for (Map.Entry<DynamicObject, BigDecimal> map : groupMap.entrySet()) {
                        DynamicObject billAccount = map.getKey();
                        BigDecimal billAmount = map.getValue();
                        // A zero total or a bill without a currency skips that account without an
                        // error; the currency is read once per bill, so it is tested for each
                        // group.
                        if (BigDecimal.ZERO.compareTo(billAmount) == 0 || EmptyUtil.isEmpty(billCurrency)) {
                            logger.info("InnerStrategyValidator:账号、金额、币别存在空值，跳过校验");
                            continue;
                        }

                        // The result is cached per setting, account and currency, so groups or
                        // bills paying from the same account share one result and one set of
                        // remote queries.
                        StrategyCheckResult checkResult = getStrategyCheckResult(resultMap, billStrategy, billAccount, billCurrency, bill);
                        validateStrategy(dataEntitie, checkResult, billAccount, billAmount, bill);
                    }
                } else if (!acctPropVal.contains(".") && !amountPropVal.contains(".")) {
                    // 非分录单据
                    // 从单据上单单取值, 若为空, 无需操作
                    DynamicObject billAccount = bill.getDynamicObject(acctPropVal);
                    // Reached only when neither name contains a dot; when exactly one does,
                    // neither branch runs and the bill is not checked against this setting.
                    BigDecimal billAmount = bill.getBigDecimal(amountPropVal);
                    // A missing account, zero amount or missing currency skips the check silently,
                    // only logging it.
                    if (EmptyUtil.isEmpty(billAccount) || BigDecimal.ZERO.compareTo(billAmount) == 0 || EmptyUtil.isEmpty(billCurrency)) {
                        logger.info("InnerStrategyValidator:账号、金额、币别存在空值，跳过校验");
                        continue;
                    }

                    StrategyCheckResult checkResult = getStrategyCheckResult(resultMap, billStrategy, billAccount, billCurrency, bill);
                    validateStrategy(dataEntitie, checkResult, billAccount, billAmount, bill);
                }
            }
        }

        logger.info("InnerStrategyValidator执行校验单据控制策略end：{} ms", System.currentTimeMillis() - startTime);

    }

    /**
     * 获取单据控制和账号匹配的账户管控结果
     *
     * @param billStrategy 控制策略
     * @param billAccount  账号
     * @param billCurrency 币别
     * @param bill
     * @return
     */
    private StrategyCheckResult getStrategyCheckResult(Map<String, StrategyCheckResult> resultMap, DynamicObject billStrategy, DynamicObject billAccount, DynamicObject billCurrency, DynamicObject bill) {
        // 控制策略ID
        Object billStrategyId = billStrategy.getPkValue();
        // 若同一个控制策略，多个账户，每次一次校验，防止反复查询
        String accountNumber = getAccountNumber(billAccount);
        // 金额币别
        String currencyNumber = billCurrency.getString("number");
        // Example key: setting id 101, account number 6222 and currency number CNY give
        // "101#6222#CNY".
        String mapKey = billStrategyId + "#" + accountNumber + "#" + currencyNumber;
        // On a miss getOrDefault returns a fresh result with no flags set; it is stored in the map
        // only after the lookups below finish.
        StrategyCheckResult checkResult = resultMap.getOrDefault(mapKey, new StrategyCheckResult());
        boolean checkDone = checkResult.isCheckDone();
        // A hit returns the same object, carrying whatever balance and count earlier bills left
        // after validateStrategy drew them down.
        if (checkDone) {
            return checkResult;
        }

        // 查询账户管理策略
        DynamicObject strategy = queryAmStrategy(billAccount, billCurrency);
        // A null strategy covers both no strategy for this account and currency and a disabled
        // one; it is cached as done with no check flags, so validateStrategy does nothing for it.
        if (strategy == null) {
            // 当前账号币别无管控信息，无需进行校验
            checkResult.setCheckDone(Boolean.TRUE);
            resultMap.put(mapKey, checkResult);
            return checkResult;
        }

        long billAccountId = billAccount.getLong("id");
        long billCurrencyId = billCurrency.getLong("id");
        // 是否限额管控
        boolean isLimitStrgy = strategy.getBoolean("islimitstrgy");

        // Control types are examined in enum order on one result object; when more than one
        // qualifies, a later one overwrites the balance, control type and limit way set by an
        // earlier one.
        for (BillStrategyEnum billStrategyEnum : BillStrategyEnum.values()) {
            String entryProp = billStrategyEnum.getEntryProp();
            boolean isCheck = false;
            // Overdraft needs only its own switch, while payment and retained limits also need the
            // general limit switch; e.g. ispaylimit true with islimitstrgy false leaves the
            // payment limit off. Any other enum value leaves isCheck false.
            if (BillStrategyEnum.OVERENTRY.getEntryProp().equals(entryProp)) {
                isCheck = strategy.getBoolean("isoverstrgy");
            } else if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(entryProp)) {
                boolean isPayLimit = strategy.getBoolean("ispaylimit");
                isCheck = isLimitStrgy && isPayLimit;
            } else if (BillStrategyEnum.KEEPENTRY.getEntryProp().equals(entryProp)) {
                boolean isBalLimit = strategy.getBoolean("isballimit");
                isCheck = isLimitStrgy && isBalLimit;
            }

            if (!isCheck) {
                // 当前管控类型未启用管控
                logger.info(entryProp + "InnerStrategyValidator:没有开启透支或开启账户支付限额或账户留存限额");
                continue;
            }

            // 判断当前单据操作是否在管控范围内
            boolean same = isSameOp(strategy, entryProp, billStrategyId);

            logger.info("InnerStrategyValidator:检验分录:{}，单据控制策略名称:{}，操作是否相同:{}，账户管理策略编码：{}",
                    entryProp, billStrategy.getString("name"), same, strategy.getString("number"));

            // A control type applies only if the account strategy's entry for it references this
            // same setting and lists the current operation.
            if (!same) {
                continue;
            }

            Long billId = bill.getLong("id");
            DynamicObject modelType = billStrategy.getDynamicObject("modeltype");
            DynamicObject balanceModel = billStrategy.getDynamicObject("balancemodel");
            Boolean limitPersonal = billStrategy.getBoolean("limitpersonal");
            // Balance checks need a balance model on the setting; the model type's detail holds
            // the limit way, and a blank detail means the balance is always checked.
            if (EmptyUtil.isNoEmpty(balanceModel)) {
                String detail = modelType.getString("detail");
                boolean checkAmt = true;
                if (EmptyUtil.isNoEmpty(detail)) {
                    // The limit field is picked from the limit way and the personal flag; a limit
                    // of zero or less skips the remote balance query. Example: limit 0 gives
                    // checkAmt false, limit 5000 gives true.
                    String limitAmtProp = LimitWayEnum.getLimitAmtProp(detail, limitPersonal);
                    // 限额大于0时才校验余额
                    BigDecimal amt = strategy.getBigDecimal(limitAmtProp);
                    checkAmt = BigDecimal.ZERO.compareTo(amt) < 0;
                }
                if (checkAmt) {
                    // Left side of the pair is the set of bill ids already counted in the figure,
                    // right side the available amount; validateStrategy uses the ids so this bill
                    // is not counted twice.
                    Pair<Set<Long>, BigDecimal> balance = invokeServiceGetBalance(billStrategy, billAccountId, billCurrencyId);
                    checkResult.setBalanceModelName(balanceModel.getString("name"));
                    checkResult.setCheckBalance(Boolean.TRUE);
                    checkResult.setBalance(balance.getRight());
                    checkResult.setBillIds(balance.getLeft());
                    checkResult.setControlType(entryProp);
                    // isoverworn makes an overdraft failure a warning the user may confirm rather
                    // than an error.
                    checkResult.setOverWorn(strategy.getBoolean("isoverworn"));
                    checkResult.setLimitWay(detail);
                }
            }

            // Count checks belong only to the payment limit type.
            if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(entryProp)) {
                String detail = modelType.getString("detail");
                boolean checkCount = true;
                if (EmptyUtil.isNoEmpty(detail)) {
                    // A single-payment limit way never counts bills; for other ways a count limit
                    // of zero or less disables the count check.
                    if (LimitWayEnum.SINGLE.getValue().equals(detail)) {
                        // 单笔校验
                        checkCount = false;
                    } else {
                        String limitCountProp = LimitWayEnum.getLimitCountProp(detail, limitPersonal);
                        // 限次大于0时才校验笔数
                        int count = strategy.getInt(limitCountProp);
                        checkCount = count > 0;
                    }
                }
                DynamicObject countModel = billStrategy.getDynamicObject("countmodel");
                // Also requires a count model on the setting; the service gets the model, account,
                // currency and this bill's id and returns the remaining count.
                if (checkCount && EmptyUtil.isNoEmpty(countModel)) {
                    // 开启了笔数管控
                    int count = invokeServiceGetCount(billStrategy, billAccountId, billCurrencyId, billId);
                    checkResult.setCountModelName(countModel.getString("name"));
                    checkResult.setCheckCount(Boolean.TRUE);
                    checkResult.setLimitCount(count);
                    checkResult.setControlType(entryProp);
                }
            }
        }

        // 设置已经校验
        checkResult.setCheckDone(Boolean.TRUE);
        // Stored as done even when no type qualified, so a repeated key returns at once without
        // more queries.
        resultMap.put(mapKey, checkResult);

        return checkResult;

    }

    /**
     * Inner accounts are named by their number, others by the bank account number; the value feeds
     * the cache key and every message.
     */
    private String getAccountNumber(DynamicObject billAccount) {
        if ("ifm_inneracct".equals(billAccount.getDynamicObjectType().getName())) {
            return billAccount.getString("number");
        }
        return billAccount.getString("bankaccountnumber");
    }

    /**
     * 校验策略
     *
     * @param checkResult
     * @param billAccount
     * @param billAmount
     * @param bill
     */
    private void validateStrategy(ExtendedDataEntity dataEntitie, StrategyCheckResult checkResult, DynamicObject billAccount, BigDecimal billAmount, DynamicObject bill) {
        boolean checkBalance = checkResult.isCheckBalance();
        // Nothing runs for a result whose flags were never set, such as an account with no
        // strategy.
        if (checkBalance) {
            String accountNumber = getAccountNumber(billAccount);
            String controlType = checkResult.getControlType();
            BigDecimal balance = checkResult.getBalance();
            Long billId = bill.getLong("id");
            Set<Long> billIds = checkResult.getBillIds();

            // When the service's figure already counts this bill, its amount is added back first.
            // Example: available 700 already net of this bill's 300 becomes 1000, so the 300
            // passes.
            if (billIds.contains(billId)) {
                balance = balance.add(billAmount);
            }

            logger.info("InnerStrategyValidator:控制类型{},当前金额{},余额{}", controlType, billAmount, balance);

            // Equal amounts pass. On a pass with a limit way other than single, the cached balance
            // is reduced by this amount: with 1000 available, bills of 600 and 500 leave 400 and
            // then fail by 100. A bill added back above stores the original figure again. Under a
            // single-payment way each bill is compared with the full figure.
            if (billAmount.compareTo(balance) > 0) {
                // 不满足条件
                BigDecimal overAmt = billAmount.subtract(balance);
                // The message follows the control type that last set the balance in
                // getStrategyCheckResult.
                if (BillStrategyEnum.OVERENTRY.getEntryProp().equals(controlType)) {
                    boolean overWorn = checkResult.isOverWorn();
                    // A warning lets the user confirm and proceed; without isoverworn the
                    // overdraft is an error. Amounts print via stripTrailingZeros, so 200.00 shows
                    // as 200.
                    if (overWorn) {
                        this.addWarningMessage(dataEntitie,
                                String.format(ResManager.loadKDString("%1$s账户的可用余额为%2$s，本单受理后将导致账户透支%3$s，是否继续执行此操作？",
                                        "InnerStrategyValidator_0", "bos-ext-tmc", new Object[0]), accountNumber, balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
                    } else {
                        this.addErrorMessage(dataEntitie,
                                String.format(ResManager.loadKDString("%1$s账户的可用余额为%2$s，本单受理后将导致账户透支%3$s。",
                                        "InnerStrategyValidator_1", "bos-ext-tmc", new Object[0]), accountNumber, balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
                    }
                } else if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(controlType)) {
                    this.addErrorMessage(dataEntitie,
                            String.format(ResManager.loadKDString("%1$s账户的“%2$s”可用金额为%3$s，本单受理后将导致账户超过“%2$s”%4$s。",
                                    "InnerStrategyValidator_2", "bos-ext-tmc", new Object[0]), accountNumber, checkResult.getBalanceModelName(), balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
                } else if (BillStrategyEnum.KEEPENTRY.getEntryProp().equals(controlType)) {
                    this.addErrorMessage(dataEntitie,
                            String.format(ResManager.loadKDString("%1$s账户的最低留存金额为%2$s，本单受理后将导致账户超过最低留存限额%3$s。",
                                    "InnerStrategyValidator_3", "bos-ext-tmc", new Object[0]), accountNumber, balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
                }

            } else if (!LimitWayEnum.SINGLE.getValue().equals(checkResult.getLimitWay())) {
                // 需要判断是否单笔限次
                checkResult.setBalance(balance.subtract(billAmount));
            }
        }

        boolean checkCount = checkResult.isCheckCount();
        // Each passing bill or account group uses one count: a remaining count of 2 becomes 1,
        // then 0, and the bill that finds 0 gets an error saying it exceeds by one.
        if (checkCount) {
            int limitCount = checkResult.getLimitCount();
            if (limitCount == 0) {
                String accountNumber = getAccountNumber(billAccount);
                this.addErrorMessage(dataEntitie,
                        String.format(ResManager.loadKDString("%1$s账户的“%2$s”笔数剩余%3$s，本单受理后将导致账户超过“%2$s”%4$s笔。",
                                "InnerStrategyValidator_4", "bos-ext-tmc", new Object[0]), accountNumber, checkResult.getCountModelName(), limitCount, 1));
            } else {
                checkResult.setLimitCount(limitCount - 1);
            }
        }
    }

    /**
     * 判断当前单据操作是否在管控范围内
     *
     * @param strategy
     * @param entryProp
     * @param billStrategyId
     * @return
     */
    private boolean isSameOp(DynamicObject strategy, String entryProp, Object billStrategyId) {
        // Returns false when the strategy has no entries for this control type or none references
        // the setting; only the first matching entry is used.
        String operateKey = this.getOperateKey();
        DynamicObjectCollection entrys = strategy.getDynamicObjectCollection(entryProp);
        if (entrys.size() > 0) {
            DynamicObject entry = entrys.stream()
                    // 匹配控制类型
                    .filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject(BillStrategyEnum.getBillStrategyProp(entryProp))) && s.getDynamicObject(BillStrategyEnum.getBillStrategyProp(entryProp)).getPkValue().equals(billStrategyId))
                    .findFirst().orElse(null);
            if (entry != null) {
                String checkOp = entry.getString(BillStrategyEnum.getCheckOpProp(entryProp));
                // The comma-separated list is matched exactly, so "submit,audit" admits "audit"
                // but not "unaudit".
                Set<String> checkOpSet = Arrays.stream(checkOp.split(",")).collect(Collectors.toSet());
                if (!checkOpSet.contains(operateKey)) {
                    // 当前操作不在控制范围内
                    logger.info("InnerStrategyValidator:当前执行操作:{}，不在控制范围内", operateKey);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 获取余额及关联单据
     *
     * @param billStrategy
     * @param billAccountId
     * @param billCurrencyId
     * @return
     */
    private Pair<Set<Long>, BigDecimal> invokeServiceGetBalance(DynamicObject billStrategy, long billAccountId, long billCurrencyId) {
        DynamicObject balanceModel = billStrategy.getDynamicObject("balancemodel");
        // The service reply is cast to a pair of counted bill ids and available amount, keyed by
        // the setting's balance model id.
        return (Pair<Set<Long>, BigDecimal>) DispatchServiceHelper.invokeBizService("tmc", "fbp",
                "balanceModelService", "getBalanceModelIdsAndAmount", new Object[]{balanceModel.getLong("id"), billAccountId, billCurrencyId});
    }

    /**
     * 获取剩余可用笔数
     *
     * @param billStrategy
     * @param billAccountId
     * @param billCurrencyId
     * @return
     */
    private int invokeServiceGetCount(DynamicObject billStrategy, long billAccountId, long billCurrencyId, Long billId) {
        DynamicObject countModel = billStrategy.getDynamicObject("countmodel");
        // Asks the same remote service for the remaining count of the setting's count model for
        // this account, currency and bill.
        return (Integer) DispatchServiceHelper.invokeBizService("tmc", "fbp",
                "balanceModelService", "getCountModelNum", new Object[]{countModel.getLong("id"), billAccountId, billCurrencyId, billId});
    }

    /**
     * 查询账户管控策略
     *
     * @param billAccount  账户
     * @param billCurrency 币别
     */
    private DynamicObject queryAmStrategy(DynamicObject billAccount, DynamicObject billCurrency) {
        // The filter starts on the account id and gains a currency condition on the strategy
        // reference, so only a strategy for the bill's currency is found.
        QFilter acctFilter = new QFilter("id", "=", billAccount.getPkValue());
        DynamicObject acctOrBank;
        if ("ifm_inneracct".equals(billAccount.getDynamicObjectType().getName())) {
            acctFilter.and("mgrstratg.currency.id", "=", billCurrency.getPkValue());
            acctOrBank = QueryServiceHelper.queryOne("ifm_inneracct", "id,mgrstratg.id as strategyid", acctFilter.toArray());
        } else {
            // Bank accounts hold strategies either in a multi-select field mulstrategy or a single
            // field strategy; the entity's metadata decides which path is queried.
            boolean isNew = EntityMetadataCache.getDataEntityType("bd_accountbanks").getAllFields().containsKey("mulstrategy");
            if (isNew) {
                acctFilter.and("mulstrategy.fbasedataid.currency.id", "=", billCurrency.getPkValue());
                acctOrBank = QueryServiceHelper.queryOne("bd_accountbanks", "id,mulstrategy.fbasedataid.id as strategyid", acctFilter.toArray());
            } else {
                acctFilter.and("strategy.currency.id", "=", billCurrency.getPkValue());
                acctOrBank = QueryServiceHelper.queryOne("bd_accountbanks", "id,strategy.id as strategyid", acctFilter.toArray());
            }
        }
        // No row means no strategy for this currency; null tells the caller to skip every check
        // for this key.
        if (EmptyUtil.isEmpty(acctOrBank)) {
            logger.info("InnerStrategyValidator:查询账户管控策略条件:{}", acctFilter);
            logger.info("InnerStrategyValidator:查询不到账户管控策略,账号:{}，币别:{}", billAccount.getPkValue(), billCurrency.getPkValue());
            return null;
        }
        long strategyId = acctOrBank.getLong("strategyid");
        // 查询账户管控策略
        QFilter amFilter = new QFilter("id", "=", strategyId);
        // Only an enabled strategy loads; a disabled one also yields null.
        amFilter.and("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("am_strategy", amFilter.toArray());
    }

    /**
     * 查询单据控制策略
     *
     * @param operateKey
     * @param entityName
     * @return
     */
    private Map<Object, DynamicObject> queryStrategySetting(String operateKey, String entityName) {
        QFilter filter = new QFilter("bizbill.number", "=", entityName);
        // A substring test on the setting's stored operations, so an operation key contained in a
        // longer key also matches; isSameOp then matches exactly against the account strategy.
        filter.and("checkop", "like", "%" + operateKey + "%");
        filter.and("enable", "=", "1");

        // Only these properties are loaded; reading any other property of a setting requires
        // adding it here.
        String selectProperties = "id,name,bizbill,inneracctpropval,checkfieldval,checkop,datafilter,datafilter_tag,"
                + "balancemodel,modeltype,countmodel,strategyrange,checkcurrencyprop,limitpersonal";
        return BusinessDataServiceHelper.loadFromCache("ifm_strategysetting", selectProperties, filter.toArray());
    }

    /**
     * 判断当前单据是否符合控制策略
     *
     * @param strategy
     * @param bill
     * @return
     */
    private boolean judgeIsMatchCondition(DynamicObject strategy, DynamicObject bill) {
        String filterStr = strategy.getString("datafilter_tag");
        // A blank stored condition matches every bill; otherwise the JSON is turned into a
        // CRCondition and evaluated against the bill.
        if (StringUtils.isNotBlank(filterStr)) {
            CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            ConditionFactory factory = new ConditionFactory();
            return factory.isMatchCondition(condition, bill);
        }
        return true;
    }
}
