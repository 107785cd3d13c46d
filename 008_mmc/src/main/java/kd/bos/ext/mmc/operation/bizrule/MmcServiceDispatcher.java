/*
 * Dispatches each operation lifecycle event to the triggers built from the custom-logic beans
 * configured for this bill and operation key. The app id is resolved in the constructor. Beans and
 * triggers are built lazily on the first event and cached, so every later event and initOpResult
 * reuse the same trigger instances, called in the order the loader returned the beans.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateProgress;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * 服务dispatcher
 * 
 */
public class MmcServiceDispatcher implements IMmcServiceDispatcher {

  // 当前介入操作元信息
  private Map<String, Object> operateMeta;
  // 当前介入实体
  private MainEntityType billEntityType;
  // 当前操作进程实例
  private OperateProgress operateProgress;
  // 当前操作配置信息
  private OperateOption option;

  // 当前操作应用
  private String nowApp = null;

  // 当前操作关联的自定义逻辑
  private List<MmcServiceBean> beans;
  // 所有可触发对象
  private List<IMmcServiceTrigger> triggers;


  /**
   * loadNowApp runs eagerly and reads billEntityType's name, so the entity type must be non-null
   * when the dispatcher is created.
   */
  public MmcServiceDispatcher(Map<String, Object> operateMeta, MainEntityType billEntityType,
      OperateProgress operateProgress, OperateOption option) {
    this.operateMeta = operateMeta;
    this.billEntityType = billEntityType;
    this.operateProgress = operateProgress;
    this.option = option;

    loadNowApp();
  }

  /**
   * 获取当前操作应用
   * 
   * @return
   */
  private String loadNowApp() {
    // A null nowApp means not yet loaded; if the handler returns null, the lookup is repeated on
    // the next call.
    if (nowApp == null) {
      IMmcServiceDataLoadHandler handler = MmcServiceDataLoadHandlerBuilder.getInstance();

      String billid = this.billEntityType.getName();
      this.nowApp = handler.loadAppid(billid);
    }
    return this.nowApp;
  }

  /**
   * 当前操作关联自定义逻辑数据
   * 
   * @return
   */
  private List<MmcServiceBean> workerDatas() {
    if (this.beans == null) {
      IMmcServiceDataLoadHandler handler = MmcServiceDataLoadHandlerBuilder.getInstance();

      // The operation key comes from operateMeta's "key" entry; together with the bill name it
      // selects the beans.
      String opnum = (String) operateMeta.get("key");
      String billid = this.billEntityType.getName();
      this.beans = handler.loadWorkerBean(billid, opnum);
    }
    return this.beans;
  }

  /**
   * 当前所有可触发对象
   * 
   * @return
   */
  private List<IMmcServiceTrigger> triggers() {
    // Each trigger gets the app id and its bean, and all of them share this dispatcher's option,
    // progress, meta and entity type.
    if (this.triggers == null) {
      List<MmcServiceBean> datas = this.workerDatas();
      this.triggers = new ArrayList<>(datas.size());
      for (MmcServiceBean bean : datas) {
        MmcServiceTrigger trigger =
            new MmcServiceTrigger(this.loadNowApp(), bean, this.option, this.operateProgress,
                this.operateMeta, this.billEntityType);
        this.triggers.add(trigger);
      }
    }
    return this.triggers;
  }


  /**
   * 允许触发对象触发动作
   * 
   * @param period
   * @param args
   */
  private void normRun(MmcServiceExecutePeriod period, Object args) {
    // Each event passes its own period and its unchanged event args to every trigger, and each
    // trigger decides whether that period concerns it.
    List<IMmcServiceTrigger> tgs = this.triggers();
    for (IMmcServiceTrigger trigger : tgs) {
      trigger.trigger(period, args);
    }
  }

  /**
   * 初始化执行结果
   * 
   * @param result
   */
  public void initOpResult(OperationResult result) {
    // Goes through the same cached trigger list, so calling this before any event also builds the
    // triggers.
    List<IMmcServiceTrigger> tgs = this.triggers();
    for (IMmcServiceTrigger trigger : tgs) {
      trigger.initOpResult(result);
    }
  }

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    this.normRun(MmcServiceExecutePeriod.ONPREPARE, e);
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    this.normRun(MmcServiceExecutePeriod.ONADDVALIDATORS, e);
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    this.normRun(MmcServiceExecutePeriod.BEFOREEXECUTE, e);
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    this.normRun(MmcServiceExecutePeriod.BEGINOPERATION, e);
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    this.normRun(MmcServiceExecutePeriod.ENDOPERATION, e);
  }

  @Override
  public void rollbackOperation(RollbackOperationArgs e) {
    this.normRun(MmcServiceExecutePeriod.ROLLBACK, e);
  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    this.normRun(MmcServiceExecutePeriod.AFTEREXECUTE, e);
  }
}
