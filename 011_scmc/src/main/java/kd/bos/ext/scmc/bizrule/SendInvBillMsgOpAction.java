/*
 * Builds a message about the first bill of an operation once its transaction ends, and sends it
 * through the message center to the user behind a configured receiver field.
 * endOperationTransaction reads the rule parameter from JSON and splits the configured fields into
 * header fields and entry fields by whether their number holds a dot. headFieldValue then renders
 * the header part and entryFieldValue renders the entry part. The header text goes into both the
 * title and the content, while the entry text goes only into the content. Nothing is sent when
 * there are no data entities or the receiver field is empty.
 */
package kd.bos.ext.scmc.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.scmc.paramentity.bizrule.SendInvBillMsgParameter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 单据操作时发送消息规则实现类
 */
@Deprecated
public class SendInvBillMsgOpAction extends AbstractOpBizRuleAction {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		
		SendInvBillMsgParameter param = SerializationUtils.fromJsonString(this.getBizRule().getParameter(), SendInvBillMsgParameter.class);
		
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length < 1) {
			return;
		}
		// Only the first data entity is used, so the other bills of a batch operation get no
		// message.
		DynamicObject dynamicObject = dataEntities[0];
		String operation=e.getOperationKey();
		MainEntityType billEntityType = this.billEntityType;
		String number =billEntityType.getName();
		String name=billEntityType.getDisplayName().getLocaleValue();
		String entryFieldCount = param.getEntryFieldCount();
		// The count sets how many leading properties of a referenced entry value are printed; a
		// non-numeric or null value makes parseInt throw NumberFormatException before anything is
		// sent.
		int count = Integer.parseInt(entryFieldCount);
		String separator = param.getSeparator();
		
		List<Map<String, Object>> fields = param.getFields();
		List<Map<String, Object>> headfields = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> entryfields = new ArrayList<Map<String,Object>>();
		// 筛选主字段和实体字段
		for (Map<String, Object> field : fields) {
			String fieldNumber = (String) field.get("curfieldnumber");
			// A dot marks an entry field, as in "billentry.material", while a plain number such as
			// "billno" is a header field.
			if (fieldNumber.indexOf(".") != -1) {

				entryfields.add(field);
			} else {

				headfields.add(field);
			}
		}
		
		// 封装发送信息
		StringBuilder title=new StringBuilder();
		title.append(name).append("：");
		StringBuilder content=new StringBuilder();
		content.append(name).append("：");

		String receiver = param.getReceiver();

		StringBuilder headValue = this.headFieldValue(headfields, dynamicObject, separator,count);
		title.append(headValue);
		content.append(headValue);
		// 封装实体字段
		StringBuilder entryValue = this.entryFieldValue(entryfields, dynamicObject, separator, count);
		content.append(entryValue);

		// The receiver is read as a reference field on the bill only after the text is built; when
		// it is empty the method returns without sending anything.
		DynamicObject rece = dynamicObject.getDynamicObject(receiver);
		if (rece == null) {
			return;
		}

		MessageInfo msg = new MessageInfo();

		msg.setType("message");
		msg.setTitle(title.toString());
		msg.setContent(content.toString());
		// The single recipient is the user id held in the receiver object's operatorid_id
		// property.
		List<Long> receivers = Collections.singletonList(rece.getLong("operatorid_id"));
		msg.setUserIds(receivers);
		msg.setSenderName(getMsgSendInvBillSys());
		msg.setEntityNumber(number);
		msg.setOperation(operation);
		// The message is linked to the id of the first bill only.
		msg.setBizDataId(dynamicObject.getLong("id"));
		msg.setTag("scmc_im");
		MessageCenterServiceHelper.sendMessage(msg);

	}

	// 消息发送人名称
	@SuppressWarnings("deprecation")
	private static String getMsgSendInvBillSys() {
		// The sender name is loaded from the bos-ext-scmc resources under the key
		// SendInvBillMsgOpAction_0.
		return ResManager.loadKDString("系统发送", "SendInvBillMsgOpAction_0", "bos-ext-scmc", new Object[0]);
	}
	
	// 封装实体字段处理逻辑
	@SuppressWarnings("unchecked")
	private StringBuilder entryFieldValue(List<Map<String, Object>> entryFields, DynamicObject dynamicObject,
			String separator, int count) {
		StringBuilder entryValue = new StringBuilder();
		if (entryFields != null && entryFields.size() > 0) {
			String numbers = (String) entryFields.get(0).get("curfieldnumber");
			// The entry key comes from the first entry field; the fields of that entry are read from
			// its collection, and the fields of other entries are listed after its rows. For example,
			// "billentry.material" gives "billentry".
			String entryKey = numbers.substring(0, numbers.indexOf("."));
			List<Map<String, Object>> keyFields = new ArrayList<Map<String,Object>>();
			List<Map<String, Object>> otherFields = new ArrayList<Map<String,Object>>();
			for (Map<String, Object> entryField : entryFields) {
				// Matching on the key plus a dot keeps a field of another entry whose key shares
				// the same prefix, such as "billentry2.qty", out of this entry.
				if (((String) entryField.get("curfieldnumber")).startsWith(entryKey + ".")) {
					keyFields.add(entryField);
				} else {
					otherFields.add(entryField);
				}
			}

			DynamicObjectCollection entitys = dynamicObject.getDynamicObjectCollection(entryKey);
			int size = 0;
			for (DynamicObject entity : entitys) {
				size++;
				// Rows are numbered from 1, so two rows give "1、…2、…".
				entryValue.append(size).append("、"); 
				for (Map<String, Object> field : keyFields) {
					// Unboxing means that a field map without issend throws NullPointerException.
					boolean isSend = (Boolean) field.get("issend");
					if(isSend){
						String fieldNumber = (String) field.get("curfieldnumber");
						String fieldName = (String) field.get("curfieldname");
						String showName = (String) field.get("showfieldname");
						// Without a display name, the part of the field name after the dot is used
						// as the label.
						String key = StringUtils.isNotBlank(showName) ? showName : fieldName.substring(fieldName.indexOf(".") + 1);
						
						String entryFieldKey = fieldNumber.substring(fieldNumber.indexOf(".") + 1);// 实体字段Key
						Object value = entity.get(entryFieldKey);
						entryValue.append(key).append(":"); // key
						if (value instanceof DynamicObject) {
							DynamicObject dynamic = (DynamicObject) value;

							entryValue.append("["); 
							// Prints properties 1 through count of the referenced object by index,
							// joined by commas inside brackets; with count 2 this gives "[v1,v2]"
							// followed by the separator.
							for (int j = 1; j <= count; j++) {
								if (j == count) {
									entryValue.append(dynamic.get(j)).append("]").append(separator);
									continue;
								} else {
									entryValue.append(dynamic.get(j)).append(",");
								}
							}

						} else {

							entryValue.append(value).append(separator);
						}
					}
					
					
				}

			} 
			// Each recursive call handles one more entry key, and it always removes at least the
			// first field, so the list shrinks until an empty list ends the recursion.
			entryValue.append(this.entryFieldValue(otherFields, dynamicObject, separator, count));
		}
		return entryValue;

	}

	
	// 封装主字段处理逻辑
	private StringBuilder headFieldValue(List<Map<String, Object>> headFields, DynamicObject dynamicObject,
			String separator, int count) {

		StringBuilder headValue = new StringBuilder();
		
		for (Map<String, Object> field : headFields) {
				boolean isSend = (Boolean) field.get("issend");
				if(isSend){
					String fieldNumber = (String) field.get("curfieldnumber");
					String fieldName = (String) field.get("curfieldname");
					String showName = (String) field.get("showfieldname");
					
					String key = StringUtils.isNotBlank(showName) ? showName : fieldName;

					Object value = dynamicObject.get(fieldNumber);
					headValue.append(key).append(":"); 
					if (value instanceof DynamicObject) {
						DynamicObject dynamic = (DynamicObject) value;
						// Header references show only their name property, unlike entry
						// references, which use the indexed properties.
						headValue.append(dynamic.getString("name"));
						headValue.append(separator);
					} else {
						// StringBuilder appends a null value as the text "null".
						headValue.append(value).append(separator);
					}
				}
				
		}
		return headValue;

	}
	
	
}
