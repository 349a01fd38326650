// Stand-in for the host platform: the directory sync service's user API.
package kd.bos.yzj.interfaces;

import java.util.List;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {
    YzjConfig getConfig();

    void addOrgAdmin(List<YzjUserModel> users);

    void deleteOrgAdmin(List<YzjUserModel> users);
}
