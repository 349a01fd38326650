package kd.bos.permission.api.ext;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;

/**
 * An extension of a permission service's import check, save and delete, found through
 * java.util.ServiceLoader (META-INF/services); each step runs after the service's own.
 */
public interface IPermServiceExt {

    /** Whether it extends the service of that class (ComRoleService, BusiRoleService ...). */
    boolean isExtOf(Class<?> serviceClass);

    default void beforeSaveCheck(PermBeforeSaveCheckReq<?> req) {
    }

    default void save(PermOperationReq req) {
    }

    default void afterMainEntitySave(PermOperationReq req) {
    }

    default void beforeDelCheck(PermCheckReq req) {
    }

    default void del(PermOperationReq req) {
    }

    default void afterDel(PermOperationReq req) {
    }
}
