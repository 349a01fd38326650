package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** The data rules of a common role read for the permission log; newDRAppEntitySet holds "appId|entityNumber" of every entity they cover. */
public class LogNewDataRuleWrapper implements Serializable {
    private Set<String> newDRAppEntitySet = new HashSet<>(8);

    public Set<String> getNewDRAppEntitySet() {
        return newDRAppEntitySet;
    }
}
