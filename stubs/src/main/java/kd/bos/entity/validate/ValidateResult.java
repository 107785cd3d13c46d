// Stand-in for the host platform: the messages one validator gave.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateInfo;

public class ValidateResult {
    private final List<kd.bos.entity.operate.result.OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<kd.bos.entity.operate.result.OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
}
