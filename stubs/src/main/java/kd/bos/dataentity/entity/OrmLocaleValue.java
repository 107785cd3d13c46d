// Stand-in for the host platform: the stored texts of a multi-language field, per language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
