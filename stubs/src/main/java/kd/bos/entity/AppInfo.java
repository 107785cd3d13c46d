// Stand-in for the host platform: an app's metadata (id, number, name).
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() { return id; }
    public String getNumber() { return number; }
    /** The app's name (its number: the stand-in knows no other). */
    public String getName() { return number; }
}
