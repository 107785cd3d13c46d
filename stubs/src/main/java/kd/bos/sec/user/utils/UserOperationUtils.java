// Stand-in for the host platform: opens a chat with users in the messenger (journaled).
package kd.bos.sec.user.utils;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.standin.Journal;

public class UserOperationUtils {
    public static void chatYZJ(IFormView view, List<Long> userIds) {
        Journal.add("chat", "users " + userIds);
    }
}
