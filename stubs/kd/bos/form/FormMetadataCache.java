// Stand-in for the host platform's FormMetadataCache: reads a form's configuration from the t_meta_form table.
package kd.bos.form;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        DataSet ds = DB.queryDataSet("bos.form.FormMetadataCache.getFormConfig", DBRoute.workflow,
                "select fentityid from t_meta_form where fnumber = ?;", new Object[]{formId});
        try {
            if (ds.isEmpty()) {
                throw new IllegalArgumentException("No form metadata for form " + formId);
            }
            return new FormConfig(ds.iterator().next().getString("fentityid"));
        } finally {
            ds.close();
        }
    }
}
