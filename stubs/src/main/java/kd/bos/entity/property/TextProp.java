// Stand-in for the host platform: a text field's property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private boolean encrypt;

    public TextProp() {
        setPropertyType(String.class);
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
}
