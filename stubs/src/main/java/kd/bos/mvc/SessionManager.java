// Stand-in for the host platform: the session's page caches by page id; main page ids are journaled.
package kd.bos.mvc;

import kd.bos.form.IFormView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Journal;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, PageCache> caches = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }

    /** The open view of that page id, or null. */
    public IFormView getView(String pageId) { return FormView.page(pageId); }

    public IPageCache getPageCache(String pageId) { return caches.computeIfAbsent(pageId, k -> new PageCache()); }

    public void putMainPageId(String pageId, String mainPageId) {
        Journal.add("session", "mainPageId " + pageId + " -> " + mainPageId);
    }

    public IFormView getViewNoPlugin(String pageId) { return kd.bos.mvc.form.FormView.page(pageId); }

    /** Forgets all pages (a new scenario step). */
    public void clear() {
        caches.clear();
    }
}
