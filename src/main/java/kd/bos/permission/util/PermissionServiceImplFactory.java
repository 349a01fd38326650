package kd.bos.permission.util;

import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/** Hands out the registered PermissionService; every caller passes no service name. */
public class PermissionServiceImplFactory {

    public static PermissionService getImpl(String serviceName) {
        return ServiceFactory.getService(PermissionService.class);
    }
}
