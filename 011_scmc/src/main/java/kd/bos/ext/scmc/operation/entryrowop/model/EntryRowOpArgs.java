/*
 * Mutable argument holder for an entry-row operation, carrying the form view, the entry key, the
 * index of the source row being copied and the list of indexes of the rows added; it has no logic
 * of its own.
 */
package kd.bos.ext.scmc.operation.entryrowop.model;

import java.util.List;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class EntryRowOpArgs {

    /**
     * 页面视图
     */
    private IFormView   view;

    /**
     * 分录标识
     */
    private String      entryKey;

    /**
     * 复制行索引
     */
    private Integer     srcRowIndex;

    /**
     * 新增行索引
     */
    private List<Integer> newRowIndex;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /**
     * Unboxes the Integer field, so calling this before setSrcRowIndex throws a
     * NullPointerException.
     */
    public int getSrcRowIndex() {
        return srcRowIndex;
    }

    public void setSrcRowIndex(int srcRowIndex) {
        this.srcRowIndex = srcRowIndex;
    }

    public List<Integer> getNewRowIndex() {
        return newRowIndex;
    }

    public void setNewRowIndex(List<Integer> newRowIndex) {
        this.newRowIndex = newRowIndex;
    }
}
