// Stand-in for the host platform: the logged-in session (client kind and user id) given to login hooks.
package kd.bos.session;

public class SessionInfo {

    private String client;
    private String userId;

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
