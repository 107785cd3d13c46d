/*
 * Runs a caller-supplied business function inside one HTTP action: it gets the input from the JSON
 * request body, from one named request parameter, or from nothing, and turns the function's return
 * value into an ActionResult. That result is written to the servlet response as JSON and also
 * returned. Each public overload follows the same steps: take the calling action's method name as
 * a log label, log the request, run the function, log the response, and log the elapsed time. A
 * KDBizException is logged as a warning and any other exception as an error, and both become a
 * failed result instead of propagating.
 */
package kd.bos.ext.occ.action.common;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 默认action
 */
public class BaseAction extends AbstractAction {

    private static final Log LOGGER = LogFactory.getLog(BaseAction.class);
    /**
     * Both suffixes start with a space so that the log line reads "<actionName> OrderBizException"
     * or "<actionName> Exception".
     */
    private static final String ORDER_BIZ_EXCEPTION = " OrderBizException";
    private static final String EXCEPTION = " Exception";

    /**
     * Same as the six-argument overload with printLog set to true, so the serialized response is
     * always logged.
     */
    public <P, R> ActionResult actionHandler(Class<P> paramClass, Function<P, R> function, HttpServletRequest request, HttpServletResponse response) throws IOException {
        return actionHandler(paramClass, function, true, request, response);
    }

    /**
     * Unlike the other two overloads, this one returns the raw exception message to the client for
     * every exception type, not only for KDBizException. Passing printLog false skips the fastjson
     * serialization of the response for logging.
     */
    public <P, R> ActionResult actionHandler(Class<P> paramClass, Function<P, R> function, boolean printLog, HttpServletRequest request, HttpServletResponse response) throws IOException {
        long startTime = System.currentTimeMillis();
        ActionResult<?> result;
        String actionName = getParentActionName();
        try {
            String requestJson = getRequestJson(request);
            LOGGER.info("{} request:{}", actionName, requestJson);
            P param = JSON.parseObject(requestJson, paramClass);
            R res = function.apply(param);
            result = getActionResult(res);
            responseLog(printLog, result, actionName);
        } catch (KDBizException e) {
            LOGGER.warn(actionName + ORDER_BIZ_EXCEPTION, e);
            result = ActionResult.fail(e.getMessage(), null);
        } catch (Exception e) {
            LOGGER.error(actionName + EXCEPTION, e);
            result = ActionResult.fail(e.getMessage(), null);
        }
        // The response is serialized with a fresh Jackson ObjectMapper on both the success and the
        // failure path, so the client always receives a body. The elapsed time logged next
        // includes this write.
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result));
        LOGGER.info("{} 耗时:{} ms", actionName, (System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * Index 3 skips the getStackTrace, getParentActionName and immediate actionHandler frames. The
     * loop then skips further BaseAction.actionHandler frames left by overload delegation. For
     * example, invokeAction calls the five-argument overload, which calls the six-argument one:
     * stack[3] is the five-argument frame, so it is skipped and stack[4] gives "invokeAction". Any
     * exception here yields an empty label.
     */
    private String getParentActionName() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int i = 3;
            while (i < stack.length && "actionHandler".equals(stack[i].getMethodName())
                    && BaseAction.class.getName().equals(stack[i].getClassName())) {
                i++;
            }
            return stack[i].getMethodName();
        } catch (Exception ex) {
            LOGGER.info("getParentActionName error");
            return "";
        }

    }

    /**
     * 获取响应结果
     */
    private <R> ActionResult<?> getActionResult(R res) {
        // An ActionResult passes through unchanged, and a ResultInfoDTO keeps its own code,
        // message and data. Anything else is wrapped as a SUCCESS payload, including null, because
        // null fails both instanceof checks.
        if (res instanceof ActionResult) {
            return (ActionResult) res;
        } else if (res instanceof ResultInfoDTO) {
            ResultInfoDTO<?> resultInfoDTO = (ResultInfoDTO) res;
            return new ActionResult<>(resultInfoDTO.getCode(), resultInfoDTO.getMsg(), resultInfoDTO.getData());
        }
        return ActionResult.success(CodeMsg.SUCCESS, res);
    }

    /**
     * Use this overload when there is no request input. On an unexpected exception it sends the
     * generic SERVER_ERROR message instead of the exception text.
     */
    public <R> ActionResult actionHandler(Supplier<R> supplier, HttpServletResponse response) throws IOException {
        long startTime = System.currentTimeMillis();
        String actionName = getParentActionName();
        ActionResult<?> result;
        try {
            R res = supplier.get();
            result = getActionResult(res);
            responseLog(true, result, actionName);
        } catch (KDBizException e) {
            LOGGER.warn(actionName + ORDER_BIZ_EXCEPTION, e);
            result = ActionResult.fail(e.getMessage(), null);
        } catch (Exception e) {
            LOGGER.error(actionName + EXCEPTION, e);
            result = ActionResult.fail(CodeMsg.SERVER_ERROR.getMsg(), null);
        }
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result));
        LOGGER.info("{} 耗时:{} ms", actionName, (System.currentTimeMillis() - startTime));
        return result;
    }

    public <P, R> ActionResult actionHandler(Class<P> paramClass, String key, Function<P, R> function, HttpServletRequest request, HttpServletResponse response) throws IOException {
        long startTime = System.currentTimeMillis();
        ActionResult<?> result;
        String actionName = getParentActionName();
        try {
            String paramStr = request.getParameter(key);
            LOGGER.info("{} request:{}={}", actionName, key, paramStr);
            // A parameter that is absent is rejected with a localized message that names the key.
            // This failure is written and returned straight away, so no elapsed-time line is
            // logged. An empty string is not null and goes on to parsing.
            if (paramStr == null) {
                ActionResult<?> result1 = ActionResult.fail(ResManager.loadKDString("参数%s不能为空", "BaseAction_0", "bos-ext-occ", key), null);
                ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result1));
                return result1;
            }
            P param = JSON.parseObject(paramStr, paramClass);
            R res = function.apply(param);
            result = getActionResult(res);
            responseLog(true, result, actionName);
        } catch (KDBizException e) {
            LOGGER.warn(actionName + ORDER_BIZ_EXCEPTION, e);
            result = ActionResult.fail(e.getMessage(), null);
        } catch (Exception e) {
            LOGGER.error(actionName + EXCEPTION, e);
            result = ActionResult.fail(CodeMsg.SERVER_ERROR.getMsg(), null);
        }
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(result));
        LOGGER.info("{} 耗时:{} ms", actionName, (System.currentTimeMillis() - startTime));
        return result;
    }

    private void responseLog(boolean printLog, ActionResult<?> result, String actionName) {
        if (!printLog) {
            return;
        }
        String resultJson = JSON.toJSONString(result);
        LOGGER.info("{} Response:{}", actionName, resultJson);
    }
}
