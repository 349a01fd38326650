// Stand-in for the host platform: the directory sync service, replaced by one in this process that keeps each department's admins.
package kd.bos.yzj.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public class YzjServiceFactory {
    private static final Map<Long, Set<String>> ADMINS = new ConcurrentHashMap<>();

    private static final IYzjUserService USER_SERVICE = new IYzjUserService() {
        @Override
        public YzjConfig getConfig() {
            return new YzjConfig();
        }

        @Override
        public void addOrgAdmin(List<YzjUserModel> users) {
            users.forEach(u -> ADMINS.computeIfAbsent(u.getDepartmentID(), k -> ConcurrentHashMap.newKeySet()).add(u.getOpenId()));
        }

        @Override
        public void deleteOrgAdmin(List<YzjUserModel> users) {
            users.forEach(u -> ADMINS.computeIfPresent(u.getDepartmentID(), (k, s) -> {
                s.remove(u.getOpenId());
                return s;
            }));
        }
    };

    public static IYzjUserService getUserService() {
        return USER_SERVICE;
    }
}
