/*
 * Adds a validator to save or submit operations that asks a remote IDI schema service whether each
 * bill may proceed and turns the reply into validation messages. The validator first sends all
 * bills in one batchBillControl call and matches each non-blank JSON reply to the bill at the same
 * position. If that batch call throws, it calls billControl once per bill instead. A "force" reply
 * adds an Error message. A "confirm" reply adds a Warning unless the interaction confirm result
 * already holds a non-blank value under this class's name.
 */
package kd.bos.ext.data.idi.bizrule;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 单据保存或提交时，进行智能数据洞察校验
 *
 */
public class BillSaveOrSubmitControlOpAction extends AbstractOpBizRuleAction {

    /**
     * The fully qualified class name serves as the key looked up in the interaction confirm
     * result.
     */
    private static final String Interaction_Sponore = BillSaveOrSubmitControlOpAction.class.getName();

    private static final Log logger = LogFactory.getLog(BillSaveOrSubmitControlOpAction.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new IDIControlValidator());
    }

    static class IDIControlValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            logger.info("智能数据洞察准备校验单据，单据条数" + dataEntities.length);
            if (dataEntities == null || dataEntities.length <= 0) {
                logger.info("智能数据洞察校验完成");
                return;
            }
            // The list keeps the order of dataEntities, so reply index i belongs to bill i.
            List<DynamicObject> dataEntityList = Arrays.asList(dataEntities).stream()
                    .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            List<String> result = null;
            try {
                // The second argument is an empty options map, and the reply is cast to a list of
                // JSON strings.
                result = (List<String>) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService"
                        , "batchBillControl", new Object[]{dataEntityList, new HashMap<String, String>(1)});
            } catch (Exception ex) {
                logger.error(ex);
                // Fallback path: each bill makes its own billControl call, and an exception there
                // is not caught here, so it leaves validate.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    this.valid(dataEntity);
                }
                return;
            }
            // An empty reply, or one whose size differs from the bill count, adds no message to
            // any bill.
            if (CollectionUtils.isNotEmpty(result) && result.size() == dataEntities.length) {
                String resultStr;
                ExtendedDataEntity extendedDataEntity;
                for (int index = 0; index < result.size(); ++index) {
                    resultStr = result.get(index);
                    extendedDataEntity = dataEntities[index];
                    // A blank entry means the service set no control for that bill.
                    if (!StringUtils.isBlank(resultStr)) {
                        Map<?, ?> map = JSON.parseObject(resultStr, Map.class);
                        this.valid(extendedDataEntity, map);
                    }
                }
            }
            logger.info("智能数据洞察校验完成");
        }

        private void valid(ExtendedDataEntity extendedDataEntity) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Map<?, ?> map = this.mserviceCall(dataEntity);
            this.valid(extendedDataEntity, map);
        }

        private void valid(ExtendedDataEntity extendedDataEntity, Map<?, ?> map) {
            String controlStatus = (String) map.get("controlStatus");
            String status = (String) map.get("status");
            String title = (String) map.get("title");
            List<String> content = (List<String>) map.get("content");
            // Only a "success" status leads to a message, and only when a title and a non-empty
            // content list are both present.
            if (!"success".equals(status)) {
                return;
            }
            if (this.isEmpty(title, content)) {
                return;
            }
            String contentMsg;
            if ("force".equals(controlStatus)) {
                // With wrap on, each line gets four spaces and a CRLF. For example, title "T" with
                // content ["a","b"] gives "T:\r\n    a\r\n    b\r\n\r\n".
                contentMsg = this.parseToString(content, true, 4);
                contentMsg = title + ":\r\n" + contentMsg + "\r\n";
                this.addMessage(extendedDataEntity, title, contentMsg, ErrorLevel.Error);
            }
            if ("confirm".equals(controlStatus)) {
                // Without wrap, the lines are joined with no separator and no indent.
                contentMsg = this.parseToString(content, false);
                // No dialog is shown here. It only reads an earlier confirmation, and a true
                // result suppresses the warning.
                boolean yes = showInteractionForm(title, content);
                if (!yes) {
                    contentMsg = contentMsg + "\r\n";
                    this.addMessage(extendedDataEntity, title, contentMsg, ErrorLevel.Warning);
                    ValidateResultCollection all = this.getValidateContext().getValidateResults();
                    ValidateResult current = this.getValidateResult();
                    List<ValidateResult> errors = all.getValidateErrors();
                    // The loop moves each entry from index size-2 down by one, then puts current
                    // at index 0. If the list reads [A, B, C] with C as current, the shifts give
                    // [A, A, B] and the last step gives [C, A, B].
                    if (!errors.contains(current)) {
                        // 新增的校验结果移到列表首位
                        all.addValidateError(this.getOperationName(), current);
                        for (int index = errors.size() - 2; index >= 0; --index) {
                            ValidateResult preObj = errors.get(index);
                            errors.set(index + 1, preObj);
                        }
                        errors.set(0, current);
                    }
                }
            }
        }

        private String parseToString(List<String> content, boolean wrap, int indent) {
            StringBuilder blank = new StringBuilder();
            String spit = "";
            if (wrap) {
                for (int i = 0; i < indent; i++) {
                    blank.append(" ");
                }
                spit = "\r\n";
            }
            StringBuilder sb = new StringBuilder();
            String prefixed = blank.toString();
            for (int i = 0; i < content.size(); ++i) {
                String msgLine = content.get(i);
                sb.append(prefixed);
                sb.append(msgLine);
                sb.append(spit);
            }
            return sb.toString();
        }

        private String parseToString(List<String> content, boolean wrap) {
            return this.parseToString(content, wrap, 0);
        }

        private boolean isEmpty(String title, List<?> content) {
            // True when the title is null or empty, or when content is null or has no lines.
            return title == null || "".equals(title) || content == null || content.isEmpty();
        }

        private Map<?, ?> mserviceCall(DynamicObject dataEntity) {
            // Single-bill variant of the batch call; its JSON string reply is parsed into a map.
            String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "billControl"
                    , new Object[]{dataEntity});
            return JSON.parseObject(result, Map.class);
        }

        private boolean showInteractionForm(String title, List<String> content) {
            boolean yes = false;
            // An absent option defaults to "" before it is parsed into a confirm result.
            String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
            InteractionConfirmResult confirmResult =
                    InteractionConfirmResult.fromJsonString(confirmResultString);
            if (confirmResult.getResults().containsKey(BillSaveOrSubmitControlOpAction.Interaction_Sponore)) {
                String newFieldValue =
                        (String) confirmResult.getResults().get(BillSaveOrSubmitControlOpAction.Interaction_Sponore);
                // A present but blank value counts as not confirmed.
                if (StringUtils.isBlank(newFieldValue)) {
                    return false;
                } else {
                    yes = true;
                }
            }
            return yes;
        }
    }
}
