// Stand-in for the host platform: the org view scheme an org field is set to.
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {
    private final String id;

    public OrgViewSchemeProp(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
