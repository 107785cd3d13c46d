package kd.bos.ext.fi.botp.info;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Where a bank sits: its country, province and city, as read from the administrative divisions.
 */
public class AdminDivision {

    private DynamicObject country;
    private String province;
    private String city;

    public DynamicObject getCountry() {
        return country;
    }

    public void setCountry(DynamicObject country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
