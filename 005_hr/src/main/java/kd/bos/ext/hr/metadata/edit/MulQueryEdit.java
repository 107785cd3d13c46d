package kd.bos.ext.hr.metadata.edit;

/**
 * The server edit of a field that refers to several rows of a query entity.
 */
public class MulQueryEdit extends QueryEdit {

    private boolean showFrequent;

    public boolean isShowFrequent() {
        return showFrequent;
    }

    public void setShowFrequent(boolean showFrequent) {
        this.showFrequent = showFrequent;
    }
}
