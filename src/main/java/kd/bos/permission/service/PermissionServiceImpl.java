package kd.bos.permission.service;

/** The permission service the module registers for the host (services.properties). */
public class PermissionServiceImpl extends AbstractPermissionServiceImpl {
}
