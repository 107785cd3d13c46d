/*
 * Builds the plan rows of one bill in execute(), which picks the detail rows, forms the list of
 * dimension fields, buckets rows by their values and sums each bucket's price-tax totals. It then
 * hands each bucket to splitGroup, which appends that bucket's rows to one shared result list. The
 * constructors choose where dimensions come from: an explicit field list, a split scheme, or
 * neither. Buckets appear in the order of their first row, with dimension ids counting from 1 in
 * that order.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Splits a receivable or payable bill into plan rows: its detail rows are grouped by the split dimensions
 * (the scheme's detail fields, and the core-bill fields when that switch is on), and each group is split by
 * the bill's pay condition (entry rows "entry": rate in percent, days after the basic date) into rows with a
 * rate and a due date; the last row of a group takes what rounding leaves. Without a pay condition a group
 * gives one row of 100% due on the bill's due date. The subclasses name the bill's fields; they set them
 * after this constructor, so only execute() reads them.
 */
public class PlanSplitService {

    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    protected String detailEntryName;
    protected String detailPriceTaxTotalName;
    protected String detailPriceTaxTotalLocalName;
    protected String priceTaxTotalName;
    protected String priceTaxTotalLocalName;
    protected String paycondName;
    protected String detailCoreBillTypeName;
    protected String detailCoreBillTypeValue;
    protected String detailCoreBillNo;
    protected String detailCoreBillId;
    protected String detailConBillNumber;

    /**
     * The constructors set either the row list and scheme or the dimension list, never both.
     */
    private final DynamicObject finBill;
    private final List<DynamicObject> detailEntries;
    private final DynamicObject scheme;
    private final List<String> dimensions;

    public PlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        this(finBill, null, scheme);
    }

    /**
     * Supplied rows replace the bill's detail entry, and the indexes kept in the plan rows are
     * positions in this list.
     */
    public PlanSplitService(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject scheme) {
        this.finBill = finBill;
        this.detailEntries = detailEntries;
        this.scheme = scheme;
        this.dimensions = null;
    }

    public PlanSplitService(DynamicObject finBill, List<String> dimensions) {
        this.finBill = finBill;
        this.detailEntries = null;
        this.scheme = null;
        this.dimensions = dimensions;
    }

    public List<PlanRowData> execute() {
        List<DynamicObject> rows = detailEntries != null ? detailEntries : finBill.getDynamicObjectCollection(detailEntryName);
        List<String> keys = new ArrayList<>();
        // Explicit dimensions win over a scheme; with neither, and the core-bill switch off, the
        // key list is empty and all rows fall into one group.
        if (dimensions != null) {
            keys.addAll(dimensions);
        } else if (scheme != null) {
            keys.addAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(scheme).keySet());
        }
        if (PlanSplitServiceHelper.isSplitByCoreBill()) {
            // Core-bill fields are appended after the scheme fields, skipping any already present,
            // so no field is a dimension twice.
            for (String key : new String[] {detailCoreBillTypeName, detailCoreBillNo, detailCoreBillId, detailConBillNumber}) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        Map<List<Object>, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            // The values in key order form the group key; lists compare element by element, so
            // rows equal in every dimension share one index list.
            List<Object> values = new ArrayList<>(keys.size());
            for (String key : keys) {
                values.add(dimensionValue(rows.get(i), key));
            }
            groups.computeIfAbsent(values, k -> new ArrayList<>()).add(i);
        }
        // Without a currency, amounts round to 2 places; the base currency sets the local
        // precision the same way.
        int precision = finBill.getDynamicObject("currency") == null ? 2 : finBill.getInt("currency.amtprecision");
        int basePrecision = finBill.getDynamicObject("basecurrency") == null ? 2 : finBill.getInt("basecurrency.amtprecision");
        List<PlanRowData> plan = new ArrayList<>();
        int dimensionId = 0;
        for (Map.Entry<List<Object>, List<Integer>> group : groups.entrySet()) {
            dimensionId++;
            Map<String, Object> dimensionMap = new LinkedHashMap<>();
            for (int k = 0; k < keys.size(); k++) {
                // The map holds the first row's raw values, with references kept as objects rather
                // than the ids used in the key; a field the row type lacks maps to null.
                DynamicObject first = rows.get(group.getValue().get(0));
                dimensionMap.put(keys.get(k), first.getDataEntityType().getProperties().get(keys.get(k)) == null ? null : first.get(keys.get(k)));
            }
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal totalLocal = BigDecimal.ZERO;
            for (Integer index : group.getValue()) {
                total = total.add(amount(rows.get(index), detailPriceTaxTotalName));
                totalLocal = totalLocal.add(amount(rows.get(index), detailPriceTaxTotalLocalName));
            }
            splitGroup(plan, dimensionMap, group.getValue(), total, totalLocal, dimensionId, precision, basePrecision);
        }
        return plan;
    }

    private void splitGroup(List<PlanRowData> plan, Map<String, Object> dimensionMap, List<Integer> indexes, BigDecimal total,
        BigDecimal totalLocal, int dimensionId, int precision, int basePrecision) {
        DynamicObject paycond = finBill.getDynamicObject(paycondName);
        DynamicObjectCollection terms = paycond == null ? null : paycond.getDynamicObjectCollection("entry");
        // With no pay condition or one without entries, the whole group becomes one row at 100%,
        // due on the bill's due date or, if that is empty, on the basic date.
        if (terms == null || terms.isEmpty()) {
            Date dueDate = finBill.getDate("duedate");
            plan.add(new PlanRowData(new DetailGroupData(dimensionMap, indexes, total, totalLocal, dimensionId),
                dueDate == null ? ConditionServiceHelper.getBasicDate(finBill) : dueDate, ONE_HUNDRED));
            return;
        }
        Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
        BigDecimal leftAmount = total;
        BigDecimal leftLocal = totalLocal;
        for (int t = 0; t < terms.size(); t++) {
            DynamicObject term = terms.get(t);
            BigDecimal rate = amount(term, "rate");
            BigDecimal share = leftAmount;
            BigDecimal shareLocal = leftLocal;
            // Every term but the last takes total × rate / 100, rounded half up to the currency's
            // precision; the last takes what is left, so the shares sum to the total. For example,
            // a total of 100.00 with three terms of 33.33% gives 33.33, 33.33, then 33.34.
            if (t < terms.size() - 1) {
                share = total.multiply(rate).divide(ONE_HUNDRED, precision, RoundingMode.HALF_UP);
                shareLocal = totalLocal.multiply(rate).divide(ONE_HUNDRED, basePrecision, RoundingMode.HALF_UP);
            }
            leftAmount = leftAmount.subtract(share);
            leftLocal = leftLocal.subtract(shareLocal);
            // The due date is the basic date plus the term's days in the default calendar; 0 days
            // falls on the basic date itself.
            Calendar due = Calendar.getInstance();
            due.setTime(basicDate);
            due.add(Calendar.DAY_OF_MONTH, term.getInt("days"));
            plan.add(new PlanRowData(new DetailGroupData(dimensionMap, indexes, share, shareLocal, dimensionId), due.getTime(), rate));
        }
    }

    /**
     * References are reduced to their primary key, so two rows that point to the same record group
     * together; a field missing from the row's type gives null.
     */
    private static Object dimensionValue(DynamicObject row, String key) {
        Object value = row.getDataEntityType().getProperties().get(key) == null ? null : row.get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * A field the row type lacks, or a null value, counts as zero, so the sums never meet null.
     */
    private static BigDecimal amount(DynamicObject row, String key) {
        BigDecimal value = row.getDataEntityType().getProperties().get(key) == null ? null : row.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }
}
