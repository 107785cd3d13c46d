package kd.bos.ext.scmc.paramentity.bizrule.reserve.consts;

/**
 * The fields of the reservation rule's parameter: each names the bill field the reservation reads.
 */
public enum ReservationEnum {
    KEY_ENTRYFILED("entryfield"),
    KEY_MATERIAL("material"),
    KEY_WAREHOUSE("warehouse"),
    KEY_LOCATION("location"),
    KEY_LOT("lot"),
    KEY_ORG("org"),
    KEY_BASEUNIT("baseunit"),
    KEY_BASEQTY("baseqty"),
    KEY_AUTQYT("auxpty");

    private final String filed;

    ReservationEnum(String filed) {
        this.filed = filed;
    }

    /**
     * The key of this field in the parameter and on the rule's editor.
     */
    public String getFiled() {
        return filed;
    }
}
