package kd.bos.permission.util;

import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;

/** Hands out the permission service: the registered PermissionService, or the service registered under the name. */
public class PermissionServiceImplFactory {

    public static PermissionService getImpl(String serviceName) {
        return StringUtils.isEmpty(serviceName) ? ServiceFactory.getService(PermissionService.class)
                : (PermissionService) ServiceFactory.getService(serviceName);
    }
}
