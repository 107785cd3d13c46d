// Stand-in for the host platform: one function of the formula editor (its name).
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private final LocaleString name;

    public FunctionType(String name) {
        this.name = new LocaleString(name);
    }

    public LocaleString getName() {
        return name;
    }
}
