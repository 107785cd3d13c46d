// Stand-in for the host platform: the server's addresses, from the scenario's "urls" section (domain, default http://localhost:8080/ierp).
package kd.bos.url;

import kd.bos.standin.Scenario;

public class UrlService {
    public static String getDomainContextUrl() {
        String domain = Scenario.section("urls").getString("domain");
        return domain == null ? "http://localhost:8080/ierp" : domain;
    }

    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }

    public static String getAttachmentDownloadUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
