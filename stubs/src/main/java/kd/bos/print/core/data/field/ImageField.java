// Stand-in for the host platform: an image (its path) in a print data row.
package kd.bos.print.core.data.field;

public class ImageField extends Field {
    public ImageField(String path) { super(path); }
}
