// Stand-in for the host platform's DeleteServiceHelper: deletes entity rows with their multi-language rows.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(MainEntityType type, Object[] pks) {
        ORM.delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static void delete(String entity, QFilter[] filters) {
        ORM.delete(entity, filters);
    }
}
