/*
 * Builds a text message from the first bill of an operation and saves it as a new "im_msgcenter"
 * record at transaction end. The rule's JSON parameter supplies the field list, a separator and a
 * count. Fields are split into header and entry groups by whether their number contains a dot.
 * headFieldValue renders the header fields, which fill the title. entryFieldValue renders entry
 * rows, which are appended to the content after the header text. The finished values go into a map
 * that sendMessage copies key by key onto the new record before saving it.
 */
package kd.bos.ext.scmc.operation.bizrule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.scmc.paramentity.bizrule.SendInvBillMsgParameter;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SendInvBillMsgOpAction extends AbstractOpBizRuleAction {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// The parameter is parsed from the rule's JSON on every call. It supplies entryFieldCount,
		// separator and fields, which are all used below.
		SendInvBillMsgParameter param = SerializationUtils.fromJsonString(getBizRule().getParameter(),
				SendInvBillMsgParameter.class);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length < 1) {
			return;
		}
		// Only the first bill produces a message, and any other bills in the same operation are
		// ignored.
		DynamicObject dataEntity = dataEntities[0];
		String operation = e.getOperationKey();
		// billEntityType is inherited from the base class. Its name is stored as "entitynumber",
		// and its localized display name prefixes the title and content.
		MainEntityType billEntityType = this.billEntityType;
		String number = billEntityType.getName();
		String name = billEntityType.getDisplayName().getLocaleValue();
		String entryFieldCount = param.getEntryFieldCount();
		// entryFieldCount must be an integer string, or parseInt throws NumberFormatException. The
		// value sets how many properties of a referenced object are printed.
		int count = Integer.parseInt(entryFieldCount);
		String separator = param.getSeparator();
		List<Map<String, Object>> fields = param.getFields();
		List<Map<String, Object>> headfields = new ArrayList<>();
		List<Map<String, Object>> entryfields = new ArrayList<>();
		// field numbers with a dot belong to an entry, the rest to the header
		for (Map<String, Object> field : fields) {
			String fieldNumber = (String) field.get("curfieldnumber");
			if (fieldNumber.indexOf(".") != -1) {
				entryfields.add(field);
				continue;
			}
			headfields.add(field);
		}
		StringBuilder title = new StringBuilder();
		// Title and content share the prefix name + "：". With name "Out bill", header text
		// "billno:B1" and separator ";", the title is "Out bill：billno:B1;".
		title.append(name).append("：");
		StringBuilder content = new StringBuilder();
		content.append(name).append("：");
		StringBuilder headValue = headFieldValue(headfields, dataEntity, separator, count);
		title.append(headValue);
		content.append(headValue);
		StringBuilder entryValue = entryFieldValue(entryfields, dataEntity, separator, count);
		content.append(entryValue);
		Map<String, Object> map = new HashMap<>();
		// The keys match the "im_msgcenter" properties that sendMessage sets. Sender, receivers,
		// read time and tags stay null, and the read state starts as "0".
		map.put("type", "0");
		map.put("title", title.toString());
		map.put("content", content.toString());
		map.put("contenturl", "");
		map.put("senduser", null);
		Date nowTime = new Date(System.currentTimeMillis());
		map.put("sendtime", nowTime);
		map.put("receiveusers", null);
		map.put("readstate", "0");
		map.put("readtime", null);
		map.put("entitynumber", number);
		map.put("operation", operation);
		map.put("bizdataid", dataEntity.get("id"));
		map.put("tagmap", null);
		sendMessage(map);

	}

	/**
	 * Renders the fields of the entry named by the first field, then recurses on the fields of
	 * other entries. The first field always matches its own entry key, so each recursive call gets
	 * a shorter list and the recursion ends. An empty or null list returns an empty builder.
	 */
	private StringBuilder entryFieldValue(List<Map<String, Object>> entryFields, DynamicObject dynamicObject,
			String separator, int count) {
		StringBuilder entryValue = new StringBuilder();
		if (entryFields != null && entryFields.size() > 0) {
			String numbers = (String) entryFields.get(0).get("curfieldnumber");
			// The entry key comes from the first entry field. For example, "entry.qty" gives
			// "entry"; the fields of that entry are read from its collection and the fields of
			// other entries are listed after its rows.
			String entryKey = numbers.substring(0, numbers.indexOf("."));
			List<Map<String, Object>> keyFields = new ArrayList<>();
			List<Map<String, Object>> otherFields = new ArrayList<>();
			for (Map<String, Object> entryField : entryFields) {
				String entryFieldNumber = (String) entryField.get("curfieldnumber");
				if (entryFieldNumber.startsWith(entryKey + ".")) {
					keyFields.add(entryField);
				} else {
					otherFields.add(entryField);
				}
			}
			DynamicObjectCollection entitys = dynamicObject.getDynamicObjectCollection(entryKey);
			int size = 0;
			// Rows are numbered from 1 and prefixed with "、". For example, two rows give
			// "1、qty:5;2、qty:3;" with separator ";".
			for (DynamicObject entity : entitys) {
				size = size + 1;
				entryValue.append(size).append("、");
				for (Map<String, Object> field : keyFields) {
					// Each field map must carry a Boolean "issend". Unboxing a missing value
					// throws NullPointerException.
					boolean isSend = (Boolean) field.get("issend");
					if (isSend) {
						String fieldNumber = (String) field.get("curfieldnumber");
						String fieldName = (String) field.get("curfieldname");
						String showName = (String) field.get("showfieldname");
						// Without a show name, the label is the part of curfieldname after the
						// first dot. If the name has no dot, indexOf returns -1, and the whole
						// name is used.
						String key = StringUtils.isNotBlank(showName) ? showName
								: fieldName.substring(fieldName.indexOf(".") + 1);
						String entryFieldKey = fieldNumber.substring(fieldNumber.indexOf(".") + 1);
						Object value = entity.get(entryFieldKey);
						entryValue.append(key).append(":");
						if (value instanceof DynamicObject) {
							// list the first count properties of the referenced object
							DynamicObject dynamic = (DynamicObject) value;
							entryValue.append("[");
							// Properties are read by index 1 through count, so index 0 is never
							// printed. With count 2 the output is "[a,b]" followed by the
							// separator.
							for (int j = 1; j <= count; j++) {
								if (j == count) {
									entryValue.append(dynamic.get(j)).append("]").append(separator);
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
			// Fields of other entries are appended only after all rows of this entry.
			entryValue.append(entryFieldValue(otherFields, dynamicObject, separator, count));
		}
		return entryValue;
	}

	/**
	 * Renders each header field with issend set as label:value. The label is the show name if it
	 * is not blank, otherwise the full curfieldname. The value is read from the bill by the full
	 * field number.
	 */
	private StringBuilder headFieldValue(List<Map<String, Object>> headFields, DynamicObject dynamicObject,
			String separator, int count) {
		StringBuilder headValue = new StringBuilder();
		for (Map<String, Object> field : headFields) {
			boolean isSend = (Boolean) field.get("issend");
			if (isSend) {
				String fieldNumber = (String) field.get("curfieldnumber");
				String fieldName = (String) field.get("curfieldname");
				String showName = (String) field.get("showfieldname");
				String key = StringUtils.isNotBlank(showName) ? showName : fieldName;
				Object value = dynamicObject.get(fieldNumber);
				headValue.append(key).append(":");
				if (value instanceof DynamicObject) {
					// list the first count properties of the referenced object
					DynamicObject dynamic = (DynamicObject) value;
					headValue.append("[");
					for (int j = 1; j <= count; j++) {
						if (j == count) {
							headValue.append(dynamic.get(j)).append("]").append(separator);
						} else {
							headValue.append(dynamic.get(j)).append(",");
						}
					}
				} else {
					headValue.append(value).append(separator);
				}

			}
		}
		return headValue;
	}

	/**
	 * Creates a new "im_msgcenter" object and copies each map entry onto the property with the
	 * same key. It is saved with SaveServiceHelper inside the operation's transaction callback.
	 */
	private void sendMessage(Map<String, Object> map) {
		DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("im_msgcenter");
		newDynamicObject.set("type", map.get("type"));
		newDynamicObject.set("title", map.get("title"));
		newDynamicObject.set("content", map.get("content"));
		newDynamicObject.set("contenturl", map.get("contenturl"));
		newDynamicObject.set("senduser", map.get("senduser"));
		newDynamicObject.set("sendtime", map.get("sendtime"));
		newDynamicObject.set("receiveusers", map.get("receiveusers"));
		newDynamicObject.set("readstate", map.get("readstate"));
		newDynamicObject.set("readtime", map.get("readtime"));
		newDynamicObject.set("entitynumber", map.get("entitynumber"));
		newDynamicObject.set("operation", map.get("operation"));
		newDynamicObject.set("bizdataid", map.get("bizdataid"));
		newDynamicObject.set("tagmap", map.get("tagmap"));
		SaveServiceHelper.save(new DynamicObject[] { newDynamicObject });
	}
}
