// Stand-in for the host platform: a reference to an org (bos_org), with its org function and view scheme.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends DynamicProperty {
    private final String orgFunc;
    private final String viewScheme;

    public OrgProp(String name, String alias, String refEntity, String orgFunc, String viewScheme) {
        super(name, alias, "ref", refEntity, null);
        this.orgFunc = orgFunc;
        this.viewScheme = viewScheme;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return viewScheme == null ? null : new OrgViewSchemeProp(viewScheme);
    }
}
