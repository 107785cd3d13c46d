package kd.bos.ext.occ.action.common;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the web actions: reads the request body as text. The body stream can be read once only,
 * so the text is kept as a request attribute and a second read gives the same text.
 */
public abstract class AbstractAction {

    private static final String BODY_ATTRIBUTE = AbstractAction.class.getName() + ".body";

    protected String getRequestJson(HttpServletRequest request) throws IOException {
        return getRequestString(request);
    }

    protected String getRequestString(HttpServletRequest request) throws IOException {
        Object kept = request.getAttribute(BODY_ATTRIBUTE);
        if (kept != null) {
            return (String) kept;
        }
        StringBuilder body = new StringBuilder();
        BufferedReader reader = request.getReader();
        char[] buf = new char[1024];
        int n;
        while ((n = reader.read(buf)) != -1) {
            body.append(buf, 0, n);
        }
        String text = body.toString();
        request.setAttribute(BODY_ATTRIBUTE, text);
        return text;
    }
}
