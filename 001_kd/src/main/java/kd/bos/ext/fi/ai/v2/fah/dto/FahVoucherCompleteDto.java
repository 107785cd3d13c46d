/*
 * Works out the missing bills once, in the constructor; check and getMissBillMap only read that
 * result, which holds at most the one bill type given.
 */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;

/**
 * 凭证与单据的对应是否完整：所选单据的凭证还关联了哪些未选的同类单据
 */
public class FahVoucherCompleteDto {

    private final Map<String, List<Long>> missBillMap = new HashMap<>(2);

    public FahVoucherCompleteDto(Set<Long> billIds, String billType) {
        List<Long> complete = billIds.isEmpty() ? Collections.emptyList()
                : FahVoucherDao.queryCompleteBillIds(Collections.singletonMap(billType, new ArrayList<>(billIds)), billType);
        List<Long> miss = new ArrayList<>(complete);
        // For example, selected {1,2} with queried [1,2,3] leaves [3], so check() is false; an
        // empty selection skips the query.
        miss.removeAll(billIds);
        if (!miss.isEmpty()) {
            missBillMap.put(billType, miss);
        }
    }

    public boolean check() {
        return missBillMap.isEmpty();
    }

    public Map<String, List<Long>> getMissBillMap() {
        return missBillMap;
    }
}
