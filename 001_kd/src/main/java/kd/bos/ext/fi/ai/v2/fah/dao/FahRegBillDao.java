/*
 * Reads registrations from the fah_regbill entity and reshapes them, per source bill type, into
 * FahRegBillDTO objects that hold the header settings and a list of key-field entries. The private
 * query selects header and entry columns together, so each row is one entry with its header
 * repeated, and batchDoToDto folds those rows into one DTO per srcbilltype. The public lookups go
 * through batchQueryRegBillByBillType or queryAllEnableInfo and then pick out status values, the
 * date field or the org field for each bill type. Each call runs a fresh query and nothing is kept
 * between calls.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.v2.fah.dto.FahRegBillDTO;
import kd.bos.ext.fi.ai.v2.fah.dto.FahRegBillEntryDTO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahRegBillDao {
    private static final String algoKey = "kd.fi.v2.fah.dao.event.RegBillDao";

    private static final String THREAD_CACHE_KEY = "FahRegBillDao.FahRegBillDTOAndFahRegBillEntryDTO";

    /**
     * Splits a comma-separated multi-select value into its non-blank items, returning a new
     * mutable list, which is empty for null or empty input. Only the whole string is trimmed, not
     * each item: " A,, B " trims to "A,, B", splits to ["A", "", " B"], and keeps ["A", " B"] with
     * the space.
     */
    public static List<String> getFromMulSelect(String value) {
        List<String> multiValues = new ArrayList<>(8);
        if (StringUtils.isEmpty(value)) {
            return multiValues;
        }
        List<String> splitStatus = Arrays.stream(value.trim().split(","))
                .filter(s -> !s.trim().isEmpty())
                .collect(Collectors.toList());
        multiValues.addAll(splitStatus);
        return multiValues;
    }


    /**
     * Because entry columns are selected alongside header columns, the query yields one row per
     * keyfieldentry row, with the header values repeated on each.
     */
    private static final String[] selectField = {"id",
            "enable",
            "srcbilltype",
            "srcapp",
            "srcbillorgfield",
            "srcbillstatusfield",
            "writebackplugin",
            "keyfieldentry.srcbillstatusval",
            "keyfieldentry.srcbilldatefieldnum",
            "keyfieldentry.evtstatusfieldnum"};

    private static DynamicObjectCollection batchQueryRegBillInfo(QFilter[] filters) {
        return QueryServiceHelper.query("fah_regbill", StringUtils.join(selectField, ","), filters);
    }

    /**
     * Groups rows by srcbilltype. The first row seen for a bill type creates the DTO and supplies
     * its header fields. Every row, the first included, adds one entry DTO. Two rows of type X
     * give one DTO with two entries, in row order. The returned HashMap gives no order across bill
     * types.
     */
    private static Map<String, FahRegBillDTO> batchDoToDto(DynamicObjectCollection doCollection) {
        Map<String/*srcbilltype*/, FahRegBillDTO> billToDTO = new HashMap<>(doCollection.size());
        for (DynamicObject dto : doCollection) {
            FahRegBillDTO fahRegBillDTO = billToDTO.computeIfAbsent(dto.getString("srcbilltype"),
                    btKey -> {
                        FahRegBillDTO newDTO = new FahRegBillDTO();
                        newDTO.setId(dto.getLong("id"));
                        newDTO.setEnable(dto.getString("enable"));
                        newDTO.setSrcBillType(dto.getString("srcbilltype"));
                        newDTO.setSrcAppId(dto.getString("srcapp"));
                        newDTO.setSrcBillOrgField(dto.getString("srcbillorgfield"));
                        newDTO.setSrcBillStatusField(dto.getString("srcbillstatusfield"));
                        newDTO.setWriteBackPlugin(dto.getString("writebackplugin"));
                        List<FahRegBillEntryDTO> entry = new ArrayList<>(2);
                        newDTO.setEntry(entry);
                        return newDTO;
                    });
            FahRegBillEntryDTO entryDTO = new FahRegBillEntryDTO(dto.getString("keyfieldentry.srcbillstatusval"),
                    dto.getString("keyfieldentry.srcbilldatefieldnum"),
                    dto.getString("keyfieldentry.evtstatusfieldnum"));
            fahRegBillDTO.addEntryDTO(entryDTO);
        }
        return billToDTO;
    }


    /**
     * Null or empty input returns an immutable empty list without querying, so callers must not
     * add to the result. Otherwise it returns one DTO per matched bill type, and types with no
     * registration are simply missing.
     */
    public static List<FahRegBillDTO> batchQueryRegBillByBillType(Collection<String> billTypes) {
        if (billTypes == null || billTypes.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObjectCollection dtos = batchQueryRegBillInfo(new QFilter[]{new QFilter("srcbilltype", "in", billTypes)});
        if (dtos == null || dtos.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String/*srcbilltype*/, FahRegBillDTO> billTypeToDto = batchDoToDto(dtos);
        return new ArrayList<>(billTypeToDto.values());
    }

    /**
     * Loads the id, srcbilltype and enable fields through the business-data cache, keyed by
     * primary key. Null or empty ids give a new empty HashMap.
     */
    public static Map<Object, DynamicObject> queryBillInfoByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>(2);
        }

        QFilter filter = new QFilter("id", "in", ids);
        Map<Object, DynamicObject> id2Obj = BusinessDataServiceHelper
                .loadFromCache("fah_regbill", "id,srcbilltype,enable", filter.toArray());
        return id2Obj;
    }

    /**
     * Only rows whose enable flag equals "1" are read. The result is always a new mutable list,
     * empty when nothing is enabled.
     */
    public static List<FahRegBillDTO> queryAllEnableInfo() {
        DynamicObjectCollection regBillCol = batchQueryRegBillInfo(new QFilter[]{new QFilter("enable", "=", "1")});
        Map<String/*srcbilltype*/, FahRegBillDTO> billToDtoMap = batchDoToDto(regBillCol);
        if (billToDtoMap.isEmpty()) {
            return new ArrayList<>(2);
        }
        List<FahRegBillDTO> dtos = new ArrayList<>(billToDtoMap.values());
        return dtos;
    }


    /**
     * Collects the srcbilltype of every enabled registration; the set keeps each bill type once.
     */
    public static Set<String> getRegBillNumbers() {
        Set<String> billTypes = new HashSet<>(16);
        List<FahRegBillDTO> fahRegBillDTOS = queryAllEnableInfo();
        for (FahRegBillDTO dto : fahRegBillDTOS) {
            billTypes.add(dto.getSrcBillType());
        }
        return billTypes;
    }


    /**
     * 查询业务单据 状态字段及允许的状态值
     */
    public static Tuple<String, List<String>> queryAllowBillStatus(String billType) {
        // Blank input or an unregistered type yields an empty field name and an empty list.
        if (billType == null || billType.isEmpty()) {
            return new Tuple<>("", new ArrayList<>(2));
        }
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(Collections.singleton(billType));
        if (fahRegBillDTOS.isEmpty()) {
            return new Tuple<>("", new ArrayList<>(2));
        }
        // Only one bill type was queried, so the list holds at most one DTO.
        FahRegBillDTO fahRegBillDTO = fahRegBillDTOS.get(0);
        // Flattens the allowed values of all entries in entry order: entries "A,B" and "C" give
        // [A, B, C].
        List<String> statuses = fahRegBillDTO.getEntry().stream()
                .map(entry -> getFromMulSelect(entry.getSrcBillStatusVal()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        return new Tuple<>(fahRegBillDTO.getSrcBillStatusField(), statuses);
    }

    /**
     * Maps each registered bill type to its flattened allowed status values, built the same way as
     * in queryAllowBillStatus. Unregistered types are left out. toMap meets no duplicate keys
     * because batchDoToDto already produced one DTO per type.
     */
    public static Map<String, List<String>> getBillType2Status(Collection<String> billTypes) {
        List<FahRegBillDTO> regBillDTOs = batchQueryRegBillByBillType(billTypes);
        Map<String, List<String>> result = regBillDTOs.stream()
                .collect(Collectors.toMap(FahRegBillDTO::getSrcBillType,
                        dto -> dto.getEntry().stream()
                                .map(entry -> getFromMulSelect(entry.getSrcBillStatusVal()))
                                .flatMap(Collection::stream)
                                .collect(Collectors.toList())));
        return result;

    }

    /**
     * 查询业务单据 单据日期字段
     */
    public static String querySrcDate(String srcBillType) {
        if (srcBillType == null || srcBillType.isEmpty()) {
            return "";
        }
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(Collections.singleton(srcBillType));
        if (fahRegBillDTOS.isEmpty()) {
            return "";
        }
        // Only the first entry's date field is returned; later entries are not consulted.
        return fahRegBillDTOS.get(0).getEntry().get(0).getSrcBillDateFieldNum();
    }

    /**
     * 根据业务单据编码list  批量查询 单据日期字段
     */
    public static Map<String, String> batchQuerySrcDate(Collection<String> srcBillTypes) {
        if (srcBillTypes == null || srcBillTypes.isEmpty()) {
            return new HashMap<>(2);
        }
        // Bill types without a registration get no key in the map.
        Map<String, String> dateMap = new HashMap<>(2);
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(srcBillTypes);
        for (FahRegBillDTO fahRegBillDTO : fahRegBillDTOS) {
            // As in querySrcDate, the date field comes from the first entry of each DTO.
            dateMap.put(fahRegBillDTO.getSrcBillType(), fahRegBillDTO.getEntry().get(0).getSrcBillDateFieldNum());
        }
        return dateMap;
    }

    /**
     * 查询业务单据 单据组织字段
     */
    public static String querySrcOrg(String srcBillType) {
        if (srcBillType == null || srcBillType.isEmpty()) {
            return "";
        }
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(Collections.singleton(srcBillType));
        if (fahRegBillDTOS.isEmpty()) {
            return "";
        }
        // The org field is a header value, so it is the same on every entry row and needs no entry
        // lookup.
        return fahRegBillDTOS.get(0).getSrcBillOrgField();
    }

    /**
     * 批量查询单据单据组织字段
     */
    public static Map<String, String> batchQuerySrcOrg(Collection<String> srcBillTypes) {
        if (srcBillTypes == null || srcBillTypes.isEmpty()) {
            return new HashMap<>(2);
        }
        // Null or empty input returns early; otherwise each registered bill type maps to its
        // header org field.
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(srcBillTypes);
        Map<String, String> orgMap = new HashMap<>(4);
        for (FahRegBillDTO fahRegBillDTO : fahRegBillDTOS) {
            orgMap.put(fahRegBillDTO.getSrcBillType(), fahRegBillDTO.getSrcBillOrgField());
        }
        return orgMap;
    }

    /**
     * 批量查询单据日期字段+单据组织字段
     */
    public static Map<String, Tuple<String, String>> batchQuerySrcDateAndSrcOrg(Collection<String> srcBillTypes) {
        if (srcBillTypes == null || srcBillTypes.isEmpty()) {
            return new HashMap<>(2);
        }

        // Each tuple holds the date field first and the org field second.
        List<FahRegBillDTO> fahRegBillDTOS = batchQueryRegBillByBillType(srcBillTypes);
        Map<String, Tuple<String, String>> map = new HashMap<>();
        for (FahRegBillDTO fahRegBillDTO : fahRegBillDTOS) {
            List<FahRegBillEntryDTO> entry = fahRegBillDTO.getEntry();
            // Unlike batchQuerySrcDate, an empty or null entry list is handled here: the date part
            // becomes an empty string and the org field is still filled.
            if (entry == null || entry.isEmpty())
                map.put(fahRegBillDTO.getSrcBillType(), new Tuple<>("", fahRegBillDTO.getSrcBillOrgField()));
            else
                map.put(fahRegBillDTO.getSrcBillType(), new Tuple<>(fahRegBillDTO.getEntry().get(0).getSrcBillDateFieldNum(), fahRegBillDTO.getSrcBillOrgField()));
        }
        return map;
    }
}
