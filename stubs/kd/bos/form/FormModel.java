// Stand-in for the host platform's form data model: the field values of one page, by field key.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormModel {

    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
