// Stand-in for the host platform: a stored multi-language value (one text per language).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public abstract class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
}
