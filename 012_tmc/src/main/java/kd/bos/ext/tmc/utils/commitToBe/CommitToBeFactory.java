package kd.bos.ext.tmc.utils.commitToBe;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.commitToBe.ctbservice.TransUpBillCTBService;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The commit-to-bank service of a pay bill entity, given the (pay bill id, bank bill id) pairs.
 */
public class CommitToBeFactory {
    public static ICommitToBeService getService(List<Pair<Long, Long>> payBankPairs, String entityId, IFormView view) {
        AbstractCommitToBeService service;
        if ("fca_transupbill".equals(entityId)) {
            service = new TransUpBillCTBService();
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”不支持提交银企。", "CommitToBeFactory_0", "bos-ext-tmc"), entityId));
        }
        service.init(payBankPairs);
        return service;
    }
}
