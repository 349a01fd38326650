// Stand-in for the host platform: the facade the host asks before it runs a form or list operation.
package kd.bos.facade.form;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IFormLifecycleFacade {
    /** map: formOperate, realEntityId, permissionItemId, operationResult, mainOrgId. */
    FacadeResult hasRight(Map<String, Object> map);
}
