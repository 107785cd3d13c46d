// Stand-in for the host platform: the functions and groups of the formula editor, read from an XML file (FunctionGroup and FunctionType elements with a Name child or attribute).
package kd.bos.entity.function;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FunctionTypes {
    private final List<Object> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public static FunctionTypes get(URL url, boolean system) {
        FunctionTypes types = new FunctionTypes();
        if (url == null) {
            return types;
        }
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList groups = root.getElementsByTagName("FunctionGroup");
            for (int i = 0; i < groups.getLength(); i++) {
                types.functionGroups.add(name((Element) groups.item(i)));
            }
            NodeList functions = root.getElementsByTagName("FunctionType");
            for (int i = 0; i < functions.getLength(); i++) {
                types.functionTypes.add(new FunctionType(name((Element) functions.item(i))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
        return types;
    }

    private static String name(Element e) {
        NodeList n = e.getElementsByTagName("Name");
        return n.getLength() > 0 ? n.item(0).getTextContent().trim() : e.getAttribute("Name");
    }

    public List<Object> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }
}
