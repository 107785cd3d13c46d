/*
 * Operation plugin that runs the platform's default entity operation unchanged and returns the
 * base class result as it is.
 */
package kd.bos.ext.fi.operation;

import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 自定义业务操作插件
 */
//在元数据操作操作上填写配置的类
public class CustOpSample extends DefaultEntityOperate {

	@Override
	public OperationResult invokeOperation() {
		return super.invokeOperation();
	}
}
