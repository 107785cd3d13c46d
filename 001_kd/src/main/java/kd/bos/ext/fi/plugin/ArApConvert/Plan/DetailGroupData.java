package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Detail rows that share the values of the split dimensions: those values, the rows' indexes, their
 * (split) price-tax totals and the id of the dimension group.
 */
public class DetailGroupData {

    private final Map<String, Object> dimensionMap;
    private final List<Integer> detailIndexes;
    private final BigDecimal priceTaxTotal;
    private final BigDecimal priceTaxTotalLocal;
    private final int splitDimensionId;

    public DetailGroupData(Map<String, Object> dimensionMap, List<Integer> detailIndexes, BigDecimal priceTaxTotal,
        BigDecimal priceTaxTotalLocal, int splitDimensionId) {
        this.dimensionMap = dimensionMap;
        this.detailIndexes = detailIndexes;
        this.priceTaxTotal = priceTaxTotal;
        this.priceTaxTotalLocal = priceTaxTotalLocal;
        this.splitDimensionId = splitDimensionId;
    }

    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    List<Integer> getDetailIndexes() {
        return detailIndexes;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public int getSplitDimensionId() {
        return splitDimensionId;
    }
}
