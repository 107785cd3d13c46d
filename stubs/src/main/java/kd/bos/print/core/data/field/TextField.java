// Stand-in for the host platform: a text in a print data row or a widget's output.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField(String text) { super(text); }
}
