// Stand-in for the host platform: the source fields the conversion will read; plug-ins add to them.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {
    private final Set<String> srcFields = new LinkedHashSet<>();

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
