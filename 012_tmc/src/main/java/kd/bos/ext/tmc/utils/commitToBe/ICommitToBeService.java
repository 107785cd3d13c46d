package kd.bos.ext.tmc.utils.commitToBe;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Hands the pay bills an operation committed over to their bank bills, and reports into the
 * operation's result.
 */
public interface ICommitToBeService {
    void executeOperate(OperationResult result);
}
