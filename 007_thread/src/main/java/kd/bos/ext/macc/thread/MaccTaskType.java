/*
 * Defines the thread-pool task categories for cost accounting work, each with a string key, a
 * per-type thread count, a limiting model, a priority and a queue capacity. MaccThreadHelper calls
 * build on every constant while it sets up its shared pool, which registers one TaskType per
 * constant. Later each execute or submit call passes a constant's name, so work is routed to that
 * category's limits. Every constant uses ThreadLimitedModel.NUMBER and Priority.ONE, and only the
 * thread counts and queue sizes differ.
 */
package kd.bos.ext.macc.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * Constants are grouped by the key prefix "macc." or "fi.cal." and are otherwise independent.
 * Declaration order does not matter, because the helper registers each value in turn.
 */
public enum MaccTaskType {
    /**
     * 成本更新任务 15
     */
    CAD_COSTUPDATE("macc.cad.costupdate", 15, ThreadLimitedModel.NUMBER, Priority.ONE, 1000),
    /**
     * 成本更新过账任务
     */
    CAD_COSTUPDATE_PROCESS("macc.cad.costupdate.process", 5, ThreadLimitedModel.NUMBER, Priority.ONE, 1000),
    /**
     * 核算引擎任务
     */
    CAD_PROCESS("macc.cad.process", 15, ThreadLimitedModel.NUMBER, Priority.ONE, 500),
    /**
     * 结算引擎任务
     */
    CAD_SETTLE("macc.cad.settle", 4, ThreadLimitedModel.NUMBER, Priority.ONE, 500),
    /**
     * 结算过账任务
     */
    CAD_SETTLE_PROCESS("macc.cad.settle.process", 3, ThreadLimitedModel.NUMBER, Priority.ONE, 500),



    /**
     * 倒冲引擎使用
     */
    SCA_PROCESS("macc.sca.process", 15, ThreadLimitedModel.NUMBER, Priority.ONE, 500),
    /**
     * 倒冲收发触发差异预核算触发器
     */
    SCA_DIFF_PROCESS("macc.sca.diff.process", 5, ThreadLimitedModel.NUMBER, Priority.ONE, 300),
    /**
     * 倒冲成本计算任务
     */
    SCA_CALC_PROCESS("macc.sca.calc.process", 5, ThreadLimitedModel.NUMBER, Priority.ONE, 300),
    /**
     * 倒冲排查引擎使用
     */
    SCA_CALCHECK("macc.sca.calcheck", 5, ThreadLimitedModel.NUMBER, Priority.ONE, 300),



    /**
     * 倒冲差异引擎使用
     */
    ACA_PROCESS("macc.aca.process", 15, ThreadLimitedModel.NUMBER, Priority.ONE, 500),
    /**
     * 核算、结算触发差异预核算触发器
     */
    ACA_CALC_PROCESS("macc.aca.calc.process", 5, ThreadLimitedModel.NUMBER, Priority.ONE, 300),


    /*********************************************************************
     *   财务成本核算
     *********************************************************************/
    /**
     * 期初余额重算处理(财务成本核算)
     */
    CAL_BAL_RECAL_HANDLE("fi.cal.balrecalhandle",8,ThreadLimitedModel.NUMBER,Priority.ONE,1000),

    /**
     * 期初余额重算(财务成本核算)
     */
    CAL_OLDBAL_RECAL("fi.cal.oldbalrecal",8,ThreadLimitedModel.NUMBER,Priority.ONE,1000),

    /**
     * 期初余额重算处理(财务成本核算)
     */
    CAL_BAL_RECAL("fi.cal.balrecal",1,ThreadLimitedModel.NUMBER,Priority.ONE,1000),
       /**
     * 清理buffer池里的没有关联成本核算单的成本中间变量数据
     */
    CAL_BUFFERPOOL_CLEARNOBILLDATA("fi.cal.calbufferpool.clearnobilldata",1,ThreadLimitedModel.NUMBER,Priority.ONE,100),
	
    /**
     * 数据检查任务执行
     */
    CAL_DATACHECKTASK_EXECUTOR("fi.cal.datachecktaskexecutor",4,ThreadLimitedModel.NUMBER,Priority.ONE,1000),
    
    
    /**
     * 进度跟踪方法给js端提供方法
     */
    CAL_TASKPROGRESSS("fi.cal.taskprogresss",1,ThreadLimitedModel.NUMBER,Priority.ONE,100),
    
    /**
     * 取消成本核算
     */
    CAL_STOPSYNC("fi.cal.stopsync",1,ThreadLimitedModel.NUMBER,Priority.ONE,100),
    
    /**
     * 成本核算的功能控制 
     */
    CAL_SYSTEMCTRL("fi.cal.systemctrl",1,ThreadLimitedModel.NUMBER,Priority.ONE,100),

    /**
     * 商品成本汇总生成excel的多线程
     */
    CAL_EXCECOSTSUMMARY("fi.cal.excecostsummary",8,ThreadLimitedModel.NUMBER,Priority.ONE,1000),

    /**
     * 生成暂估发票核算成本的多线程
     */
    CAL_EXPBILLCOST("fi.cal.expbillcost",8,ThreadLimitedModel.NUMBER,Priority.ONE,100),

    /**
     * 计算入库存货成本
     */
    CAL_CALCULATEINGETPRICE("fi.cal.calculateingetprice",1,ThreadLimitedModel.NUMBER,Priority.ONE,100),
    /**
     * 计算出库存货成本
     */
    CAL_CALCULATEINQUERY("fi.cal.calculateinquery",1,ThreadLimitedModel.NUMBER,Priority.ONE,100),
    /**
     *补录出库数量，差异处理
     */
    CAL_REFRESHGROUPRECORD("fi.cal.refreshgrouprecord",1,ThreadLimitedModel.NUMBER,Priority.ONE,100),

    /**
     * 业务完工详单修复任务
     */
    CAL_BALANCEDETAILREPAIR("fi.cal.balancedetailrepair",8,ThreadLimitedModel.NUMBER,Priority.ONE,1000),

    /**
     * 基础成本记录升级任务
     */
    CAL_BASECOSTRECUPG("fi.cal.basecostrecupg",8,ThreadLimitedModel.NUMBER,Priority.ONE,1000),
    /**
     * 差异率计算任务
     */
    CAL_DIFFRATECALC("fi.cal.diffratecalc",8,ThreadLimitedModel.NUMBER,Priority.ONE,1000),
    /**
     * 成本期初余额计算任务
     */
    CAL_OLDBAL_CAL("fi.cal.oldbalcal",8,ThreadLimitedModel.NUMBER,Priority.ONE,1000),



    /**
     * New task types go above this terminator. No other registration step is needed, because the
     * helper's static block iterates values().
     */
    ;

    /**
     * This is the lookup key the helper passes on every execute and submit call. It must equal the
     * name given to the registered TaskType, which build guarantees by using it directly.
     */
    private final String name;

    private final Priority priority;

    /**
     * This is the queue capacity handed to TaskType. It ranges from 100 to 1000 across the
     * constants declared here.
     */
    private final int taskQueueMaxSize;

    /**
     * This is the thread number handed to TaskType under the NUMBER model. For example,
     * CAL_BAL_RECAL is given 1 and CAD_COSTUPDATE is given 15.
     */
    private final int maxThreadNum;

    /**
     * This field is not final but is assigned only in the constructor. It is read only through
     * getThreadLimitedModel, not by build.
     */
    private ThreadLimitedModel threadLimitedModel;


    /**
     * The parameter order here is name, threads, model, priority, queue size. This differs from
     * the TaskType constructor order that build uses, so a new constant must follow this order.
     */
    MaccTaskType(String name, int maxThreadNum, ThreadLimitedModel threadLimitedModel, Priority priority, int taskQueueMaxSize) {
        this.name = name;
        this.maxThreadNum = maxThreadNum;
        this.threadLimitedModel = threadLimitedModel;
        this.priority = priority;
        this.taskQueueMaxSize = taskQueueMaxSize;
    }

    /**
     * The fields are reordered for TaskType, and NUMBER is passed directly, which is the model
     * every constant declares. For example, CAD_COSTUPDATE becomes TaskType("macc.cad.costupdate",
     * Priority.ONE, NUMBER, 15, 1000).
     */
    TaskType build() {
        return new TaskType(this.getName(), this.getPriority(), ThreadLimitedModel.NUMBER,this.getMaxThreadNum(), this.getTaskQueueMaxSize());
    }

    /**
     * This is the only public accessor, so code outside the package can read the key. The other
     * getters are package-private and serve build.
     */
    public String getName() {
        return name;
    }

    Priority getPriority() {
        return priority;
    }

    int getMaxThreadNum() {
        return maxThreadNum;
    }

    int getTaskQueueMaxSize() {
        return taskQueueMaxSize;
    }

    ThreadLimitedModel getThreadLimitedModel() {
        return threadLimitedModel;
    }
}
