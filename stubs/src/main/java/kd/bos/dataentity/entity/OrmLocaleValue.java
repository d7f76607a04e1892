/*
 * Stand-in for the host platform's stored multi-language value (kd.bos): the value a multi-language
 * field of a DynamicObject holds.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
