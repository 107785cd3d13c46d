// Stand-in for the host platform: forgets a view's guard against submitting twice (journaled).
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.standin.Journal;

public class DuplicateSubmitHelper {
    public static void clean(IFormView view) {
        Journal.add("form", "duplicate submit guard cleaned " + (view == null ? null : view.getPageId()));
    }
}
