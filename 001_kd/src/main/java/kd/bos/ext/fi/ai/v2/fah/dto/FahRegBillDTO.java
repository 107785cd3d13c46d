/*
 * A mutable bean for one registration row. Every field starts null and changes only through the
 * setters or addEntryDTO.
 */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据接入注册（fah_regbill）
 */
public class FahRegBillDTO {

    private Long id;
    /**
     * The enable flag is kept as a String, not a boolean, so callers compare its text.
     */
    private String enable;
    private String srcBillType;
    private String srcAppId;
    private String srcBillOrgField;
    private String srcBillStatusField;
    private String writeBackPlugin;
    /**
     * Stays null until setEntry or addEntryDTO is called, so callers of getEntry must allow for
     * null.
     */
    private List<FahRegBillEntryDTO> entry;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getSrcAppId() {
        return srcAppId;
    }

    public void setSrcAppId(String srcAppId) {
        this.srcAppId = srcAppId;
    }

    public String getSrcBillOrgField() {
        return srcBillOrgField;
    }

    public void setSrcBillOrgField(String srcBillOrgField) {
        this.srcBillOrgField = srcBillOrgField;
    }

    public String getSrcBillStatusField() {
        return srcBillStatusField;
    }

    public void setSrcBillStatusField(String srcBillStatusField) {
        this.srcBillStatusField = srcBillStatusField;
    }

    public String getWriteBackPlugin() {
        return writeBackPlugin;
    }

    public void setWriteBackPlugin(String writeBackPlugin) {
        this.writeBackPlugin = writeBackPlugin;
    }

    public List<FahRegBillEntryDTO> getEntry() {
        return entry;
    }

    public void setEntry(List<FahRegBillEntryDTO> entry) {
        // Stores the caller's list without copying it, so later changes on either side are shared.
        this.entry = entry;
    }

    public void addEntryDTO(FahRegBillEntryDTO entryDTO) {
        // The list is created on the first add and otherwise appended to in place.
        if (entry == null) {
            entry = new ArrayList<>();
        }
        entry.add(entryDTO);
    }
}
