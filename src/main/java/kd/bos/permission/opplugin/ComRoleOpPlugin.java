/*
 * Operation plug-in of the common role entity. Before a change it snapshots the roles; after a
 * save it fills the save request by reflection, so each setWill* setter of the request takes the
 * JSON of its matching option variable, and deletes get only the base fields. A new will* field on
 * the request is filled with no change here, provided its variable is named after the field.
 */
package kd.bos.permission.opplugin;

import java.lang.reflect.Method;
import java.util.Set;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.ComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.ComRoleAfterSaveReq;
import kd.bos.permission.service.ComRoleService;

/**
 * Operation plug-in of perm_role: runs ComRoleService's save and delete hooks. The role contents a
 * save adds and deletes travel as JSON in the option variables named as the request's will* fields
 * (willAddFuncPermMap, willDelAdmGroupRoleIdSet ...).
 */
public class ComRoleOpPlugin extends PermOpPlugin {
    /**
     * Unknown JSON properties are ignored, so a variable carrying extra fields still binds to the
     * request's types.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    protected IPermExt service() {
        return new ComRoleService();
    }

    @Override
    protected PermOperationReq newReq(boolean delete) {
        return delete ? new ComRoleAfterDelReq() : new ComRoleAfterSaveReq();
    }

    @Override
    protected String preImage(Set<String> mainIdSet) {
        return compressJson(PermRoleLogHelper.commRoleEventImage(mainIdSet, true, true));
    }

    @Override
    protected void fill(PermOperationReq req, DynamicObject[] dataEntities) {
        // Delete requests carry no will* content.
        if (!(req instanceof ComRoleAfterSaveReq)) {
            return;
        }
        try {
            // Only methods declared on ComRoleAfterSaveReq itself are scanned; inherited setters
            // are not filled.
            for (Method m : ComRoleAfterSaveReq.class.getDeclaredMethods()) {
                String name = m.getName();
                // The variable name is "w" plus the setter name after "setW":
                // setWillAddFuncPermMap gives "willAddFuncPermMap". Methods that are not setWill*
                // and variables not set are skipped.
                String json = name.startsWith("setWill") ? getOption().getVariableValue("w" + name.substring(4)) : null;
                if (null != json) {
                    // The setter's generic parameter type drives deserialization, so collections
                    // and maps get their typed elements rather than plain maps.
                    m.invoke(req, (Object) MAPPER.readValue(json, MAPPER.constructType(m.getGenericParameterTypes()[0])));
                }
            }
        } catch (Exception e) {
            // A parse or reflection failure aborts the operation as a business exception carrying
            // only its message.
            throw new KDBizException(e.getMessage());
        }
    }
}
