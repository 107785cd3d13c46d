// Stand-in for the host platform: base of the hooks the host calls after a user logs in.
package kd.bos.login.after;

import javax.servlet.http.HttpServletRequest;

import kd.bos.session.SessionInfo;

public abstract class LoginAfterBase {

    public abstract void handling(HttpServletRequest request, SessionInfo sessionInfo);
}
