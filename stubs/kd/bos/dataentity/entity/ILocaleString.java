// Stand-in for the host platform's ILocaleString: a text in several languages (language -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();
}
