/*
 * Hooks serial-number handling into bill operations: it loads the entry and sub-entry fields the
 * serial-number logic reads, adds a serial-number validator for some operations, and calls the
 * serial-number service once the operation transaction ends. onAddValidators stores whether a
 * saved bill came from the database in the field isFromDataBase, and endOperationTransaction later
 * passes that flag to saveSNHandle, so on save the validator step must run first. Any failure in
 * the service call surfaces as an exception that stops the operation.
 */
package kd.bos.ext.scmc.bizrule.asyncop.sn;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.sn.constant.SCMCBillEntryConst;
import kd.bos.ext.scmc.sn.helper.SerialNumberHelper;
import kd.bos.ext.scmc.validation.SerialNumberSaveValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 *保存操作后，执行序列号操作，如生成，修改、删除等，该规则适用于引入序列号保存。扣减服务失败或者哪个环节失败，直接拦截</br>
 */

public class SNHandleOpAction extends AbstractOpBizRuleAction{
	/**
	 * Stays true unless a save with at least one entity has run onAddValidators; only the first
	 * entity's state is read, so a batch is treated as all new or all loaded.
	 */
	private boolean isFromDataBase = true;
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The operation type comes from the operation metadata; the entry and sub-entry fields are
        // loaded for every type except "unsubmit".
        String operationKey = (String) operateMeta.get("type");
        if(!"unsubmit".equals(operationKey)) {
        	SCMCBillEntryConst.getSelectorListForAcc().forEach(field -> e.getFieldKeys().add(field));
        	getSubEntryList().forEach(field->e.getFieldKeys().add(field));
			e.getFieldKeys().add("auditdate");
			e.getFieldKeys().add("billentry.seq");
			e.getFieldKeys().add("billentry.afterentity.seq");
		}
        String billType = billEntityType.getName();
        //以下单据需加载期初单标识
        if(billType.equals("im_purinbill") || billType.equals("im_saloutbill") 
        		|| billType.equals("im_osmaterialreqoutbill") || billType.equals("im_ospurinbill") 
        		|| billType.equals("im_purreceivebill")) {
        	e.getFieldKeys().add("isinitbill");
        }
        
        // The serial-number columns for this bill type are always loaded, whatever the operation
        // type.
        Set<String> serialCols = SerialNumberHelper.getSerialCols(billType);
        e.getFieldKeys().addAll(serialCols);
    }
	/**
     * 操作校验服务
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	super.onAddValidators(e);

        String operationKey = (String) operateMeta.get("type");
        if("save".equals(operationKey)) {
        	DynamicObject[] dataEntities = e.getDataEntities();
        	if(dataEntities == null || dataEntities.length == 0) {
        		return;
        	}
        	// Kept on the instance because endOperationTransaction needs the same flag; when it is
        	// false (a new bill), save adds no validator.
        	isFromDataBase = dataEntities[0].getDataEntityState().getFromDatabase();
        	if(isFromDataBase) {
        		e.addValidator(new SerialNumberSaveValidator());
        		
        	}
        } else if("delete".equals(operationKey) || "submit".equals(operationKey) || "unaudit".equals(operationKey)) {
        	e.addValidator(new SerialNumberSaveValidator());
        }
    }

    
	/**
	 * 事务结束后
	 */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    	try(TraceSpan span = Tracer.create("BillTplSaveOp", "endOperationTransaction")){
    		DynamicObject[] entities = e.getDataEntities();
	        
	        // Unlike the validator step, an empty batch here is an error, not a silent return.
	        if(entities == null || entities.length == 0) {
	            throw new KDBizException(ResManager.loadKDString("单据不存在。", "BOSEXT-E-225425", "bos-ext-scmc"));
	        }
	        String operationKey = e.getOperationKey();
	        // Save goes through saveSNHandle with the stored database flag; every other operation
	        // key is passed as is to operateCallSNService.
	        if("save".equals(operationKey)) {
	        	SerialNumberHelper.saveSNHandle(entities,isFromDataBase);
	        } else {
	        	SerialNumberHelper.operateCallSNService(entities, operationKey);
	        }
    	}
    	
    }

	/**
	 * Returns the sub-entry field names with the suffix "1" added, e.g. "qty" becomes "qty1" and
	 * "baseunit" becomes "baseunit1".
	 */
	public static List<String> getSubEntryList() {
		List<String> subEntityList = Arrays.asList("ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype",
			"material", "auxpty", "warehouse", "location", "lot", "lotnumber", "producedate",
			"expirydate", "project", "baseunit", "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment");
		// Arrays.asList gives a fixed-size list, so set works here, while add or remove would
		// throw; each name is replaced at its own index.
		subEntityList.forEach(str -> subEntityList.set(subEntityList.indexOf(str), (str + "1")));
    	return subEntityList;
    }
}
