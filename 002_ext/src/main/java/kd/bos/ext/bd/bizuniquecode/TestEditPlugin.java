/*
 * Form plugin that load-tests the unique-code checks. When the donothing operation starts from the
 * form itself, it reads the integerfield value N and submits N further donothing invocations to a
 * two-thread pool. The unittestinvoked option marks those invocations, so they run the operation
 * without fanning out again.
 */
package kd.bos.ext.bd.bizuniquecode;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 并发测试业务唯一码防重功能的UT插件
 */
public class TestEditPlugin extends AbstractBasePlugIn {

    private static ThreadPool pool = ThreadPools.getOrCreateFixedThreadPool("unittestDb", 2);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 并发测试不操作数据库，此操作会走一遍完整的操作唯一性检验
        if("donothing".equals(operateKey) && !operate.getOption().containsVariable("unittestinvoked")) {
            // The loop count comes straight from the field, so a value of 0 submits no
            // invocations.
            int integerField = (int)this.getModel().getValue("integerfield");
            OperateOption saveOperate = OperateOption.create();
            saveOperate.setVariableValue("unittestinvoked", "true");
            for(int i = 0; i < integerField; i ++) {
                pool.execute(()->{
                    getView().invokeOperation("donothing", saveOperate);
                });
            }

        }
    }
}
