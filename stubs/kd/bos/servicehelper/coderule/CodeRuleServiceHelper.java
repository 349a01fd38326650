// Stand-in for the host platform: code rules (bos_coderule): the next number of an entity's enabled rule.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    /** The rule's prefix and next serial, zero-padded; null when the entity has no enabled rule. */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "prefix,seriallength,currentserial",
                new QFilter[]{new QFilter("bizobject", "=", entityNumber), new QFilter("enable", "=", "1")});
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("currentserial") + 1;
        rule.set("currentserial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule.getString("prefix").trim() + String.format("%0" + Math.max(1, rule.getInt("seriallength")) + "d", serial);
    }
}
