// Stand-in for the host platform's LocaleString: language -> text; its value is the current language's text, else
// any other language's.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(RequestContext.get().getLang(), value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang());
        if (value == null || value.isEmpty()) {
            value = values().stream().filter(v -> v != null && !v.isEmpty()).findFirst().orElse(value);
        }
        return value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
