package kd.bos.ext.tmc.utils.commitToBe.enums;

import kd.bos.entity.AppMetadataCache;

/**
 * The treasury apps whose parameters the part reads: funds settlement and bank-enterprise
 * interconnection. The id is the app's id in the app metadata.
 */
public enum TmcAppEnum {
    FCS("fcs"),
    BEI("bei");

    private final String number;

    TmcAppEnum(String number) {
        this.number = number;
    }

    public String getId() {
        return AppMetadataCache.getAppInfo(number).getId();
    }
}
