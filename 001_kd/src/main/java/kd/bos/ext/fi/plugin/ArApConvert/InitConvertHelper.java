/*
 * Loads an organization's receivable or payable initialization record and uses it to fill the
 * currency, exchange-rate table, exchange-rate date, quotation and rate on bills produced by a
 * conversion rule. The constructors load the record into the public field init. The getters, the
 * checkOrgInitValue overloads and setExchangeRateInfo all read that field. The batch constructor
 * reassigns init once per organization before checking it and filling that organization's bills,
 * so each check acts on the current organization's record. The static helpers work out exchange
 * rates, unit conversion rates and base-unit quantities without touching instance state.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.botp.helper.QuotationHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class InitConvertHelper {

    /**
     * Shared state for every instance method: null until a constructor or getInit loads it. The
     * getters return null or false while it is null, but both checkOrgInitValue overloads
     * dereference it, so callers confirm getStartDate first.
     */
    public DynamicObject init = null;

    /**
     * Used only by setExchangeRateInfo, and only when the bill currency differs from the standard
     * currency.
     */
    private final QuotationHelper quotationHelper = new QuotationHelper();

    public static final String ExRate_CONVERT_MODE_DIRECT = "0";
    public static final String ExRate_CONVERT_MODE_INDIRECT = "1";

    /**
     * Only loads the record for the organization's id; no startdate or field validation happens
     * here.
     */
    @SdkDeprecated
    public InitConvertHelper(DynamicObject org, String entity) {
        this.init = getInit(org.getLong("id"), entity);
    }

    /**
     * Loads the record, then validates it and fills the single target bill through setInitValue.
     */
    @SdkDeprecated
    public InitConvertHelper(DynamicObject org, String entity, DynamicObject tarabebtObject, String srcMainTypeName) {
        this.init = getInit(org.getLong("id"), entity);
        this.setInitValue(org, tarabebtObject);
    }

    /**
     * For ar_init, several records per organization are possible. A single record is used as is;
     * otherwise the loop keeps the last one whose policytype type is "master", and falls back to
     * the first record. No records leave init null. Other entities use loadSingle. The result is
     * stored in init as well as returned.
     */
    public final DynamicObject getInit(long orgPk, String entity) {
        // 业务单元id
        QFilter qFilter = new QFilter("org", "=", orgPk);
        if("ar_init".equals(entity)){
        	// Reset first so that a record from an earlier call cannot satisfy the null fallback
        	// check below.
        	this.init = null;
        	//支持多策略
        	DynamicObject[] inits =  BusinessDataServiceHelper.load(entity, this.getSelectors()+", policytype.type", new QFilter[] { qFilter });
        	if(!ObjectUtils.isEmpty(inits)) {
        		if(inits.length == 1) {
        			this.init = inits[0];
        		}else {
        			//多策略时取主属或第一条
	        		for (DynamicObject obj : inits) {
	        			DynamicObject policytype = obj.getDynamicObject("policytype");
	        			if(policytype != null && "master".equals(policytype.getString("type"))) {
	        				this.init = obj;
	        			}
	        		}
	        		if(this.init == null) {
	        			this.init = inits[0];
	        		}
        		}
        	}
    	}else {
    		this.init = BusinessDataServiceHelper.loadSingle(entity, this.getSelectors(), new QFilter[] { qFilter });
    	}
        return this.init;
    }

    /**
     * targetBillByOrgId groups target bills by organization id. With an empty map the constructor
     * returns at once and init stays null.
     */
    public InitConvertHelper(String initEntity, ConvertRuleElement rule, Map<Long, List<DynamicObject>> targetBillByOrgId){
        
        if(targetBillByOrgId.isEmpty()) {
        	return;
        }
        
        // Maps organization id to its chosen record. For example, records A (other), B (master), C
        // (other) for one org: A is put, B replaces it, and putIfAbsent ignores C, so B wins.
        HashMap<Long, DynamicObject> initmap = new HashMap<>(2);
        
        //多策略时取主策略
        QFilter qFilter = new QFilter("org", "in", targetBillByOrgId.keySet());
        //查询业务单元对应的应收组织 判断初始化
        ErrorCode ARAPORGNAME_NOT_SET;
        DynamicObject[] inits;
        if("ar_init".equals(initEntity)) {
        	inits =  BusinessDataServiceHelper.load(initEntity, this.getSelectors()+", policytype.type", new QFilter[] { qFilter });
        	for (DynamicObject initInfo : inits) {
        		Long orgId = initInfo.getLong("org.id");
        		String policytype = initInfo.getString("policytype.type");
        		if("master".equals(policytype)) {
        			initmap.put(orgId, initInfo);
        		}else {
        			initmap.putIfAbsent(orgId, initInfo);
        		}
    		}
        	// The receivable or payable error code is chosen from the init entity name, matching
        	// the query branch.
        	ARAPORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_SET_2",
        			ResManager.loadKDString("组织:%1$s没有进行应收初始化设置，请到应收应用下先进行结束初始化后再试。", "ARAPORGNAME_NOT_SET_2", "bos-ext-fi"));
        }else {
        	//此处不涉及多策略
        	inits = BusinessDataServiceHelper.load(initEntity, this.getSelectors(), new QFilter[] { qFilter });
        	for (DynamicObject initInfo : inits) {
        		initmap.put(initInfo.getLong("org.id"), initInfo);
    		}
        	ARAPORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_SET_1",
    			ResManager.loadKDString("组织:%1$s没有进行应付初始化设置，请到应付应用下先进行结束初始化后再试。", "ARAPORGNAME_NOT_SET_1", "bos-ext-fi"));
        }

        // Computed once for the whole rule and passed for every bill; when it is false, the
        // quotation and rate are always looked up again.
        final boolean ruleIsSettingRate  = BOTPHelper.ruleIsSetting(rule, false, "exchangerate");
        
        for (Map.Entry<Long, List<DynamicObject>>  mapEntry: targetBillByOrgId.entrySet()) {
        	
        	//获取单元对应的初始化信息
        	Long orgId = mapEntry.getKey();
        	// An organization with no loaded record yields null here, so getStartDate returns null
        	// and the error below is thrown before checkOrgInitValue can dereference it.
        	this.init = initmap.get(orgId);
        	
        	//初始化信息为空
            if (ObjectUtils.isEmpty(this.getStartDate())) {
            	// The name comes from the first bill's org, because the record may be missing; an
            	// empty list leaves the name blank in the message.
            	String orgName = "";
            	List<DynamicObject> targetBillList = mapEntry.getValue();
            	if (!ObjectUtils.isEmpty(targetBillList)){
            		DynamicObject org = targetBillList.get(0).getDynamicObject("org");
            		orgName = org.getLocaleString("name").getLocaleValue();
            	}
                throw new KDBizException(ARAPORGNAME_NOT_SET, new Object[] { orgName });
            }
            this.checkOrgInitValue(initEntity);
        	
        	for (DynamicObject tarabebtObject : mapEntry.getValue()) {
                setExchangeRateInfo(tarabebtObject, ruleIsSettingRate);
            }
        }
    }
    
    /**
     * Bills other than liquidation bills get bizdate raised to the init currentdate when it is
     * earlier, so a bill cannot date before the current period date. basecurrency is always
     * overwritten, while exratetable and exratedate are filled only when empty, with exratedate
     * defaulting to now.
     */
    private void setExchangeRateInfo(DynamicObject tarabebtObject, boolean botpSetRate ) {
    	
        String entityName = tarabebtObject.getDataEntityType().getName();
        if (!"ap_liquidation".equals(entityName) && !"ar_liquidation".equals(entityName)) {//核销单的日期赋值另做处理
            Date currentdate = init.getDate("currentdate");
            Date bizdate = tarabebtObject.getDate("bizdate");
            if (currentdate != null && bizdate != null && currentdate.compareTo(bizdate) > 0) {
                tarabebtObject.set("bizdate", currentdate);
            }
        }
        DynamicObject basecurrency = this.getStandardCurrency();
        tarabebtObject.set("basecurrency", basecurrency);
        // 汇率表
        if (ObjectUtils.isEmpty(tarabebtObject.get("exratetable"))) {
            tarabebtObject.set("exratetable", this.getExrateTable());
        }
        // 汇率日期
        if (ObjectUtils.isEmpty(tarabebtObject.get("exratedate"))) {
            tarabebtObject.set("exratedate", new Date());
        }
        // 币别
        long srcCurrencyId = tarabebtObject.getLong("currency.id");
       
        //汇率信息不变
        String quotation = tarabebtObject.getString("quotation");
        BigDecimal exchangerate = tarabebtObject.getBigDecimal("exchangerate");
        //规则未设置汇率，或汇率、换算方式为空时重新取汇率
       if(!botpSetRate || ObjectUtils.isEmpty(exchangerate) || BigDecimal.ZERO.compareTo(exchangerate) == 0	
    		   || ObjectUtils.isEmpty(quotation) || quotation.equals("0")) {    		  
	        // This block is entered when the rule does not set the rate, or when the rate is empty
	        // or zero, or when the quotation is empty or "0". For example, a rule-set rate of 7.1
	        // with quotation "0" and a different currency takes the quotation from the lookup but
	        // keeps 7.1.
	        long destCurrencyId = basecurrency.getLong("id");
	        // The same currency means no lookup is done: the quotation is "0" and the rate is 1.
	        if (srcCurrencyId == destCurrencyId) {
	            tarabebtObject.set("quotation", "0");
	            tarabebtObject.set("exchangerate", BigDecimal.valueOf(1L));
	        } else {
	        	//币种不同调用获取汇率的方法
	            Tuple<String, BigDecimal> tuple = this.quotationHelper.getExchangeRateMap(tarabebtObject.getLong("exratetable.id"),
	                    srcCurrencyId, destCurrencyId, tarabebtObject.getDate("exratedate"));
	            
	            if (ObjectUtils.isEmpty(quotation) || quotation.equals("0")) {
		            tarabebtObject.set("quotation", tuple.item1);
	            }
	            if(!botpSetRate || ObjectUtils.isEmpty(exchangerate) || BigDecimal.ZERO.compareTo(exchangerate) == 0) {	      
	            	tarabebtObject.set("exchangerate", tuple.item2);
	            }
	        }
       }	        
    }

    /**
     * The message follows the target bill: ap_finapbill gets the payable text and any other entity
     * the receivable text. Passing true keeps an existing non-zero rate and a non-empty quotation
     * other than "0".
     */
    @SdkDeprecated
    public void setInitValue(DynamicObject org, DynamicObject tarabebtObject) {

        if (ObjectUtils.isEmpty(this.getStartDate())) {
            if ("ap_finapbill".equals(tarabebtObject.getDataEntityType().getName())) {
                ErrorCode ARAPORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_SET_1",
                        ResManager.loadKDString("组织:%1$s没有进行应付初始化设置，请到应付应用下先进行结束初始化后再试。", "ARAPORGNAME_NOT_SET_1", "bos-ext-fi"));
                throw new KDBizException(ARAPORGNAME_NOT_SET,
                        new Object[] { org.getLocaleString("name").getLocaleValue() });
            } else {
                ErrorCode ARAPORGNAME_NOT_SET = new ErrorCode("ARAPORGNAME_NOT_SET_2",
                        ResManager.loadKDString("组织:%1$s没有进行应收初始化设置，请到应收应用下先进行结束初始化后再试。", "ARAPORGNAME_NOT_SET_2", "bos-ext-fi"));
                throw new KDBizException(ARAPORGNAME_NOT_SET,
                        new Object[] { org.getLocaleString("name").getLocaleValue() });
            }
        }        
        this.checkOrgInitValue();
        this.setExchangeRateInfo(tarabebtObject, true);
        
    }
    
    /**
     * Delegates unchanged, so the same zero-on-missing rules apply.
     */
    @Deprecated
    public static BigDecimal getExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
    	return getConvertExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
	}

    /**
     * Returns zero rather than one when either id is null or 0 or the two ids are equal. A null
     * date becomes now before that test. A missing map, a missing "exchangeRate" key or a null
     * value also gives zero.
     */
    public static BigDecimal getConvertExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
    	
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (exrateDate == null) {
            exrateDate = new Date();
        }

        if (srcCurrencyId == null || srcCurrencyId.longValue() == 0L || destCurrencyId == null
                || destCurrencyId.longValue() == 0L || srcCurrencyId.compareTo(destCurrencyId)==0) {
            return exchangeRate;
        }
        //调用公共的汇率方法
        Map<String, Object> exrateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exratetableId, exrateDate);
        if (exrateMap != null) {
        	Object rate = exrateMap.getOrDefault("exchangeRate", BigDecimal.ZERO);
        	if(rate != null) {
        		exchangeRate = (BigDecimal) rate;
        	}
        }

        return exchangeRate;
    }
    
    /**
     * Tries the forward conversion first: numerator 12 over denominator 1 gives 12.0000000000. If
     * that is absent or its numerator is 0, the reverse record is inverted: numerator 12 over
     * denominator 1 gives 1/12 = 0.0833333333. Results use scale 10, HALF_UP. With neither record,
     * or with equal unit ids, the result is 1.
     */
    @SdkDeprecated
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal unitRate = BigDecimal.ONE;

        if (srcUnitId.equals(desUnitId)) {
            return unitRate;
        }
        // 乘
        DynamicObject muConv1 = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (ObjectUtils.isEmpty(muConv1) || muConv1.getInt("numerator") == 0) {            
            // 除
            DynamicObject muConv2 = BaseDataServiceHelper.getMUConv(materialId, desUnitId, srcUnitId);
            if (!ObjectUtils.isEmpty(muConv2) && muConv2.getInt("numerator") != 0) {
                unitRate = muConv2.getBigDecimal("denominator").divide(muConv2.getBigDecimal("numerator"), 10,
                        RoundingMode.HALF_UP);
            }
        }else {
        	unitRate = muConv1.getBigDecimal("numerator")
                    .divide(muConv1.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        }
        if (unitRate == null) {
            unitRate = BigDecimal.ONE;
        }
        return unitRate;
    }
    
    /**
     * Multiplies quantity by the rate, treating a null or zero rate as 1. Without a base unit the
     * result has scale 10 and mode 4, which is BigDecimal's ROUND_HALF_UP. Otherwise the unit's
     * precision sets the scale, and precisionaccount 2 rounds down, 3 rounds up and anything else
     * rounds half up. For example, 0.9999 at precision 2 gives 0.99 (mode 2) or 1.00 (mode 3).
     */
    @SdkDeprecated
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal covertRate, DynamicObject baseUnit) {
        BigDecimal baseunitqty = BigDecimal.ZERO;
        if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
            covertRate = BigDecimal.ONE;
        }
        // 精度

        int precisionaccount = 4;
        int precision = 10;
        if (baseUnit == null) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, precisionaccount);
            return baseunitqty;
        }
        precisionaccount = baseUnit.getInt("precisionaccount");
        precision = baseUnit.getInt("precision");
        if (precisionaccount == 2) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_DOWN);
        } else if (precisionaccount == 3) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_UP);
        } else {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_HALF_UP);
        }
        return baseunitqty;
    }

    /**
     * These are the fields every load requests. The getters and checks read only these (org.name
     * through org), so any new field read from init must be added here.
     */
    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("org");
        selectors.add("standardcurrency");
        selectors.add("exratetable");
        selectors.add("isfinishinit");
        selectors.add("startdate");
        selectors.add("currentdate");
        selectors.add("periodtype");
        return String.join(",", selectors);
    }

    /**
     * Normalized to midnight of the same day. Callers treat a null result as "no usable init
     * record", whether the record or just its startdate is missing.
     */
    public final Date getStartDate() {
        if (init == null) {
            return null;
        }

        final Date startDate = init.getDate("startdate");
        return (startDate == null) ? null : getDataFormat(startDate, true);
    }

    /*
     * 日期格式转换为00:00:00或23:59:59
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        // The day is formatted, the fixed time suffix is appended and the result is parsed back in
        // the default time zone, so the end-of-day value carries zero milliseconds.
        final String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
        String suffix = " 00:00:00";
        if (!isStart) {
            suffix = " 23:59:59";
        }

        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr + suffix);
        } catch (final ParseException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    public DynamicObject getStandardCurrency() {
        if (init == null) {
            return null;
        }

        return init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        if (init == null) {
            return null;
        }

        return init.getDynamicObject("exratetable");
    }

    /**
     * Reads the stored flag only and ignores startdate.
     */
    public boolean isFinishInit() {
        if (init == null) {
            return false;
        }

        return init.getBoolean("isfinishinit");
    }

    // 初始化设置是否完成
    public boolean isFinishSetting() {
        // Unlike getStartDate, this checks the raw startdate without normalizing it.
        if (init == null) {
            return false;
        }
        return init.getDate("startdate") != null;
    }

    public String getEntityName() {
        if (init == null) {
            return null;
        }

        return init.getDataEntityType().getName();
    }

    /**
     * 如果目标单据汇率为1且字段映射中没有映射汇率，汇率显示为0
     */
    @SdkDeprecated
    public static void checkExRate(ConvertRuleElement cre, DynamicObject targetObj) {
       
        // Applies to any rate numerically equal to 1, such as 1.00, because compareTo ignores
        // scale. The rate is zeroed only when no field mapping in the rule targets exchangerate.
        BigDecimal targetExRate = (BigDecimal) targetObj.get("exchangerate");
        if (!ObjectUtils.isEmpty(targetExRate) && BigDecimal.ONE.compareTo(targetExRate) == 0) {
            // 获取字段映射的定义
            FieldMapPolicy fmp = cre.getFieldMapPolicy();
            List<FieldMapItem> fmis = fmp.getFieldMaps();
            boolean exchangerateExist = false;
            for (FieldMapItem fmi : fmis) {
                if ("exchangerate".equals(fmi.getTargetFieldKey())) {
                    exchangerateExist = true;
                    break;
                }
            }
            // 字段映射中没有汇率字段，则显示为0
            if (!exchangerateExist) {
                targetObj.set("exchangerate", BigDecimal.ZERO);
            }
           
        }
    }

    /**
     * 检查组织 初始设置面板上对应的 业务主币种 汇率表 和期间类型
     */
    public final void checkOrgInitValue() {
    	// Collects the names of each missing field (standard currency, rate table, period type)
    	// joined by "、" and throws a single error listing all of them. The application name is
    	// taken from the init record's own entity.
    	StringBuilder errMsg = new StringBuilder();
    	if(ObjectUtils.isEmpty(this.init.getDynamicObject("standardcurrency"))){
    		errMsg.append(ResManager.loadKDString("业务主币种", "InitConvertHelper_1", "bos-ext-fi"));
    	}
		if(ObjectUtils.isEmpty(this.init.getDynamicObject("exratetable"))) {
			if(errMsg.length() > 0) {
				errMsg.append("、");
			}
			errMsg.append(ResManager.loadKDString("汇率表", "InitConvertHelper_2", "bos-ext-fi"));
		}
		if(ObjectUtils.isEmpty(this.init.getDynamicObject("periodtype"))) {
			if(errMsg.length() > 0) {
				errMsg.append("、");
			}
			errMsg.append(ResManager.loadKDString("期间类型", "InitConvertHelper_3", "bos-ext-fi"));
		}
		if(errMsg.length() > 0) {
			String initEntity = this.init.getDataEntityType().getName();
			String appName = "ar_init".equals(initEntity)? ResManager.loadKDString("应收", "InitConvertHelper_4", "bos-ext-fi")
					: ResManager.loadKDString("应付", "InitConvertHelper_5", "bos-ext-fi");
			throw new KDBizException(
					String.format(ResManager.loadKDString("组织“%1$s”初始化设置字段“%2$s”错误，请到“%3$s”应用下检查“初始化设置”。", "InitConvertHelper_0", "bos-ext-fi"),
							this.init.getString("org.name"), errMsg.toString(), appName));
    	}
	}
    
    /**
     * 检查组织 初始设置面板上对应的 业务主币种 汇率表 和期间类型
     */
    public void checkOrgInitValue(String initEntity) {  	
    	// Same checks as the no-argument overload, but the application name comes from the
    	// caller's entity name instead of the loaded record.
    	StringBuilder errMsg = new StringBuilder();
    	if(ObjectUtils.isEmpty(this.init.getDynamicObject("standardcurrency"))){
    		errMsg.append(ResManager.loadKDString("业务主币种", "InitConvertHelper_1", "bos-ext-fi"));
    	}
		if(ObjectUtils.isEmpty(this.init.getDynamicObject("exratetable"))) {
			if(errMsg.length() > 0) {
				errMsg.append("、");
			}
			errMsg.append(ResManager.loadKDString("汇率表", "InitConvertHelper_2", "bos-ext-fi"));
		}
		if(ObjectUtils.isEmpty(this.init.getDynamicObject("periodtype"))) {
			if(errMsg.length() > 0) {
				errMsg.append("、");
			}
			errMsg.append(ResManager.loadKDString("期间类型", "InitConvertHelper_3", "bos-ext-fi"));
		}
		if(errMsg.length() > 0) {
			String appName = "ar_init".equals(initEntity)? ResManager.loadKDString("应收", "InitConvertHelper_4", "bos-ext-fi")
					: ResManager.loadKDString("应付", "InitConvertHelper_5", "bos-ext-fi");
			throw new KDBizException(
					String.format(ResManager.loadKDString("组织“%1$s”初始化设置字段“%2$s”错误，请到“%3$s”应用下检查“初始化设置”。", "InitConvertHelper_0", "bos-ext-fi"),
							this.init.getString("org.name"), errMsg.toString(), appName));
    	}
	}
}
