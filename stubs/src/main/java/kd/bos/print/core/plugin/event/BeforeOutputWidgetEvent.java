// Stand-in for the host platform: a widget of the print template is about to be output; a plug-in may replace its value.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.field.Field;

public class BeforeOutputWidgetEvent {
    private final String widgetKey;
    private Field outputValue;

    public BeforeOutputWidgetEvent(String widgetKey, Field outputValue) {
        this.widgetKey = widgetKey;
        this.outputValue = outputValue;
    }

    public String getWidgetKey() { return widgetKey; }
    public Field getOutputValue() { return outputValue; }
    public void setOutputValue(Field outputValue) { this.outputValue = outputValue; }
}
