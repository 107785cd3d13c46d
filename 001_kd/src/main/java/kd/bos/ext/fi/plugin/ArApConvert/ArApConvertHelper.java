/*
 * Reads master data that receivable and payable conversions need, with at most one cached load per
 * call. It finds the deductible rate of the farm-product materials on a batch of bills, and which
 * suppliers or customers are tied to an internal company. Both methods return an empty result
 * without querying when there is nothing to look up.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads what the receivable and payable conversions read of their materials and business partners.
 */
public class ArApConvertHelper {

    /** Material id to its deductible rate, for the farm-product materials on the bills' entries (e_material). */
    public Map<Long, BigDecimal> getBatchFarmMaterial(ExtendedDataEntity[] entities) {
        // Ids are gathered across every entry of every bill into a set, so a material used on many
        // rows is loaded once; an id of 0 means the row has no material and is skipped.
        Set<Long> materialIds = new HashSet<>(8);
        for (ExtendedDataEntity entity : entities) {
            for (DynamicObject entry : entity.getDataEntity().getDynamicObjectCollection("entry")) {
                long materialId = entry.getLong("e_material.id");
                if (materialId != 0L) {
                    materialIds.add(materialId);
                }
            }
        }
        Map<Long, BigDecimal> farmRate = new HashMap<>(8);
        if (materialIds.isEmpty()) {
            return farmRate;
        }
        Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id,farmproducts,deductiblerate",
            new QFilter[] {new QFilter("id", "in", materialIds)});
        for (DynamicObject material : materials.values()) {
            // Only materials flagged as farm products go in, so a material absent from the map is
            // not a farm product; its rate is stored as loaded.
            if (material.getBoolean("farmproducts")) {
                farmRate.put(material.getLong("id"), material.getBigDecimal("deductiblerate"));
            }
        }
        return farmRate;
    }

    /** The ids among the given partners of the type (bd_supplier, bd_customer) that are internal companies. */
    public static List<Object> getBizPartnerIds(String asstactType, List<Object> asstactIds) {
        List<Object> partnerIds = new ArrayList<>(8);
        // Any other entity type, or a null or empty id list, gives an empty list without a query;
        // the type string also names the entity that is loaded.
        if (!"bd_supplier".equals(asstactType) && !"bd_customer".equals(asstactType) || asstactIds == null || asstactIds.isEmpty()) {
            return partnerIds;
        }
        Map<Object, DynamicObject> partners = BusinessDataServiceHelper.loadFromCache(asstactType, "id,internal_company",
            new QFilter[] {new QFilter("id", "in", asstactIds)});
        for (DynamicObject partner : partners.values()) {
            if (partner.getDynamicObject("internal_company") != null) {
                partnerIds.add(partner.getPkValue());
            }
        }
        return partnerIds;
    }
}
