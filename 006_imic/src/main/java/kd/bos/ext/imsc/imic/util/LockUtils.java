package kd.bos.ext.imsc.imic.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

/**
 * Edit locks on data: a lock (id, group, entity) has one holder at a time; a second requirer is refused until the holder
 * releases it.
 */
public class LockUtils {

    /** Lock key -> name of the user holding it. */
    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    private LockUtils() {
    }

    private static String key(String id, String group, String entity) {
        return entity + "/" + group + "/" + id;
    }

    /** Takes the lock for the current user; false when someone already holds it. */
    public static boolean requireLock(String id, String group, String entity, String op) {
        return HOLDERS.putIfAbsent(key(id, group, entity), RequestContext.get().getUserName()) == null;
    }

    /**
     * True when the lock is held; the tip is then shown with the holder's name in place of %s.
     */
    public static boolean checkLock(String id, String group, String entity, IFormView view, String tip) {
        String holder = HOLDERS.get(key(id, group, entity));
        if (holder == null) {
            return false;
        }
        view.showTipNotification(String.format(tip, holder));
        return true;
    }

    /** Frees the lock. */
    public static void releaseLock(String id, String group, String entity, String op) {
        HOLDERS.remove(key(id, group, entity));
    }
}
