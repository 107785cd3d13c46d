// Stand-in for the host platform: the advanced app schemes set on a workflow node.
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class AdvAppSchemeModel {
    private List<AdvAppScheme> advAppSchemes = new ArrayList<>();

    public List<AdvAppScheme> getAdvAppSchemes() { return advAppSchemes; }
}
