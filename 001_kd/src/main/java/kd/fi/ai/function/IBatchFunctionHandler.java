package kd.fi.ai.function;

import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/* 功能说明: 批量公式接口
*/
@SdkPublic
public interface IBatchFunctionHandler {
	/**
	* 整个批量执行方法体
	* @param functions 批量函数
	* @return 需要设置公式值的函数和对应的结果
	*/
	Map<Function,Object> execute(Set<Function> functions);
}
