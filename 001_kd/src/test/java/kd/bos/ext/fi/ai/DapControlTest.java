/*
 * Checks the dapcontrol scenario: the configured audit operation queues its bills, and the event
 * function catalogue leaves out blacklisted functions. Both tests rerun the same scenario.
 */
package kd.bos.ext.fi.ai;

import static kd.bos.ext.fi.ai.KdRun.count;
import static kd.bos.ext.fi.ai.KdRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class DapControlTest {

    @Test
    void auditOfAVoucherBillQueuesItsBillsOnce() throws Exception {
        List<String> out = KdRun.run("dapcontrol");
        // The config is put into the fi-ai cache before the audit and removed after it, and bills
        // 101 and 102 go out together in one message.
        has(out, "cache: cache fi-ai put fi-ai-dapconfigs-dapcontrol={\"demo_bill\":\"audit\"}",
                "mq: fi/kd.fi.ai.DapQueue {\"billIds\":[101,102],\"billEntity\":\"demo_bill\"}",
                "cache: cache fi-ai remove fi-ai-dapconfigs-dapcontrol");
        // The submit, not the configured operation, sends nothing.
        assertEquals(1, count(out, "mq: "));
    }

    @Test
    void eventCatalogueLeavesOutBlackListedFunctions() throws Exception {
        List<String> out = KdRun.run("dapcontrol");
        // Step 4 lists only DataMapperMatch, while step 5 also keeps GetProvinceCity.
        has(out, "step 4 call: {\"functionGroups\":[\"fi\"],\"functionTypes\":[{\"name\":{\"zh_CN\":\"DataMapperMatch\"}}]}",
                "step 5 call: {\"functionGroups\":[\"fi\"],\"functionTypes\":[{\"name\":{\"zh_CN\":\"DataMapperMatch\"}},"
                        + "{\"name\":{\"zh_CN\":\"GetProvinceCity\"}}]}");
    }
}
