package kd.bos.ext.fi.fcm.mservice;

import java.io.Serializable;

/**
 * A close-period check item as its result reports it. An item of suggest type
 * {@link #SUGGEST_TYPE_ERR} blocks the close when it fails; any other is only a suggestion.
 */
public class CheckItemDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SUGGEST_TYPE_ERR = "err";

    private Long id;

    private String number;

    private String name;

    private String suggestType;

    public CheckItemDetail() {
    }

    public CheckItemDetail(Long id, String number, String name, String suggestType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.suggestType = suggestType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSuggestType() {
        return suggestType;
    }

    public void setSuggestType(String suggestType) {
        this.suggestType = suggestType;
    }

    @Override
    public String toString() {
        return "CheckItemDetail{number=" + number + ", name=" + name + ", suggestType=" + suggestType + "}";
    }
}
