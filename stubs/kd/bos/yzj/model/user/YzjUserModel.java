// Stand-in for the host platform: a user as the directory sync service takes it.
package kd.bos.yzj.model.user;

public class YzjUserModel {
    private String openId;
    private long departmentID;
    private String department;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
