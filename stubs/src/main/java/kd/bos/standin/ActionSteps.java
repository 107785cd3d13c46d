// Stand-in for the host platform: the web-action dispatcher; calls an action's public method with a servlet request and response.
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.session.SessionInfo;

/**
 * Step "action": {"class", "method", "body" (text or JSON), "params", "cookies",
 * "session": {"client", "userId"}, "view": name, "args": [..]}. Each parameter of the method gets, by its
 * type, the request, the response, the session, a plain form view kept by name, or the next of "args". Prints what the method returned and what
 * was written to the response.
 */
public final class ActionSteps {

    private static final Map<String, IFormView> VIEWS = new HashMap<>();
    private static Object viewsOf;

    private ActionSteps() {
    }

    public static List<String> run(JSONObject step) {
        MockHttpServletRequest request = request(step);
        MockHttpServletResponse response = new MockHttpServletResponse();
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        List<String> out = new ArrayList<>();
        boolean takesResponse = false;
        try {
            Class<?> type = Class.forName(step.getString("class"));
            Method method = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(step.getString("method")) && plainCount(m) == args.size()) {
                    method = m;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("no method " + step.getString("method") + "/" + args.size());
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == HttpServletRequest.class) {
                    values[i] = request;
                } else if (types[i] == HttpServletResponse.class) {
                    values[i] = response;
                    takesResponse = true;
                } else if (types[i] == SessionInfo.class) {
                    values[i] = session(step.getJSONObject("session"));
                } else if (types[i] == IFormView.class) {
                    values[i] = view(step.getString("view") == null ? "page" : step.getString("view"));
                } else {
                    values[i] = TypeUtils.cast(args.get(next++), types[i], null);
                }
            }
            try {
                Object result = method.invoke(target, values);
                out.add(method.getReturnType() == void.class ? "done" : "returned " + shown(result));
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                out.add("threw " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (takesResponse) {
            try {
                String written = response.getContentAsString(StandardCharsets.UTF_8);
                out.add("response " + (written.isEmpty() ? "(empty)" : written));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    private static int plainCount(Method m) {
        int n = 0;
        for (Class<?> t : m.getParameterTypes()) {
            if (t != HttpServletRequest.class && t != HttpServletResponse.class && t != SessionInfo.class
                    && t != IFormView.class) {
                n++;
            }
        }
        return n;
    }

    private static MockHttpServletRequest request(JSONObject step) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/" + step.getString("method") + ".do");
        request.setCharacterEncoding("UTF-8");
        Object body = step.get("body");
        if (body != null) {
            String text = body instanceof String ? (String) body : JSON.toJSONString(body);
            request.setContentType("application/json");
            request.setContent(text.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> request.addParameter(k, String.valueOf(v)));
        }
        JSONObject cookies = step.getJSONObject("cookies");
        if (cookies != null) {
            List<Cookie> list = new ArrayList<>();
            cookies.forEach((k, v) -> list.add(new Cookie(k, String.valueOf(v))));
            request.setCookies(list.toArray(new Cookie[0]));
        }
        return request;
    }

    /** A plain form view by name, kept for the scenario's later steps (its page cache lives on). */
    private static synchronized IFormView view(String name) {
        if (viewsOf != Scenario.current()) {
            viewsOf = Scenario.current();
            VIEWS.clear();
        }
        return VIEWS.computeIfAbsent(name, k -> {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(k);
            p.setPageId(k);
            FormView v = new FormView();
            v.initialize(p, null, new FormDataModel(null, null));
            return v;
        });
    }

    private static SessionInfo session(JSONObject def) {
        SessionInfo session = new SessionInfo();
        if (def != null) {
            session.setClient(def.getString("client"));
            session.setUserId(def.getString("userId"));
        }
        return session;
    }

    private static String shown(Object result) {
        try {
            return JSON.toJSONString(result);
        } catch (RuntimeException e) {
            return String.valueOf(result);
        }
    }
}
