// Stand-in for the host platform: a conversion rule's merge policy for entry rows (mode and field).
package kd.bos.entity.botp;

public class GroupByPolicy {
    private GroupByMode groupByMode2 = new GroupByMode(1);
    private String groupByField2;

    public GroupByMode getGroupByMode2() {
        return groupByMode2;
    }

    public void setGroupByMode2(GroupByMode groupByMode2) {
        this.groupByMode2 = groupByMode2;
    }

    public String getGroupByField2() {
        return groupByField2;
    }

    public void setGroupByField2(String groupByField2) {
        this.groupByField2 = groupByField2;
    }

    /** A merge mode by its number. */
    public static class GroupByMode {
        private final int value;

        public GroupByMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
