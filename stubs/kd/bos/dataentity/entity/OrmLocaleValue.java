// Stand-in for the host platform's OrmLocaleValue: the multi-language value of a loaded property.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
