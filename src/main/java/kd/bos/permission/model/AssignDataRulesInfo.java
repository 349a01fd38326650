package kd.bos.permission.model;

import java.io.Serializable;
import java.util.List;

/** All data rule sets assigned to a user, one per view scheme and resource type. */
public class AssignDataRulesInfo implements Serializable {
    private List<DataRulesInfo> dataRulesList;

    public List<DataRulesInfo> getDataRulesList() {
        return dataRulesList;
    }

    public void setDataRulesList(List<DataRulesInfo> dataRulesList) {
        this.dataRulesList = dataRulesList;
    }
}
