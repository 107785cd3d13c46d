// Stand-in for the host platform: a base-data lookup's setting: the columns its drop-down list shows.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

public class FuzzySearch {
    private final List<ShowColumn> comboListFields = new ArrayList<>();

    public List<ShowColumn> getComboListFields() {
        return comboListFields;
    }
}
