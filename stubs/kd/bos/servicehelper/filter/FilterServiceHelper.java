// Stand-in for the host platform's FilterServiceHelper: reads filter schemes (bas_filterscheme) and turns their
// conditions, a JSON list of {"field", "cp", "value"}, into a QFilter chain joined by and.
package kd.bos.servicehelper.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FilterServiceHelper {

    public static FilterScheme getFilterSchemeById(String schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "bas_filterscheme", "id,formid,filter");
        return scheme == null ? null : new FilterScheme(scheme.getString("formid"), scheme.getString("filter"));
    }

    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String formId, Object unused) {
        JSONArray conditions = JSON.parseArray(scheme.getFilter());
        QFilter filter = null;
        for (int i = 0; conditions != null && i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            QFilter next = new QFilter(condition.getString("field"), condition.getString("cp"), condition.get("value"));
            filter = filter == null ? next : filter.and(next);
        }
        return filter;
    }
}
