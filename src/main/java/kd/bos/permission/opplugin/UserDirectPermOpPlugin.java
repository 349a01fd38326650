package kd.bos.permission.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDirectPermService;

/** Operation plug-in of perm_userpermdetail (and base of perm_direct_disperm's): runs the service's hooks with the added or deleted rows by user. */
public class UserDirectPermOpPlugin extends PermOpPlugin {
    private Set<String> oldIdSet = new HashSet<>(0);

    @Override
    protected IPermExt service() {
        return new UserDirectPermService();
    }

    @Override
    protected PermOperationReq newReq(boolean delete) {
        return delete ? new UserDirectPermAfterDelReq() : new UserDirectPermAfterSaveReq();
    }

    // the hooks diff no pre-image; the rows that existed before a save are no additions
    @Override
    protected String preImage(Set<String> mainIdSet) {
        oldIdSet = mainIdSet;
        return null;
    }

    @Override
    protected void fill(PermOperationReq req, DynamicObject[] dataEntities) {
        if (req instanceof UserDirectPermAfterDelReq) {
            ((UserDirectPermAfterDelReq) req).setDelUserUFDMap(userFuncDims(dataEntities, false));
        } else {
            ((UserDirectPermAfterSaveReq) req).setAddUserUFDMap(userFuncDims(dataEntities, true));
        }
    }

    /** The rows (perm_userpermdetail or perm_direct_disperm) by user id; after a save only the added ones. */
    protected Map<Long, Set<UserFuncDim>> userFuncDims(DynamicObject[] rows, boolean added) {
        Map<Long, Set<UserFuncDim>> map = new HashMap<>(8);
        for (DynamicObject row : rows) {
            String id = String.valueOf(row.getPkValue());
            if (added && oldIdSet.contains(id)) {
                continue;
            }
            UserFuncDim one = new UserFuncDim();
            one.setId(id);
            one.setUserId(row.getLong("user"));
            one.setAppId(row.getString("bizapp_id"));
            one.setEntityNumber(row.getString("entitytype_id"));
            one.setPermItemId(row.getString("permitem_id"));
            one.setDimType(row.getString("dimtype"));
            one.setDimId(row.getLong("dimid"));
            one.setIncludeSub(row.getBoolean("includesub"));
            map.computeIfAbsent(one.getUserId(), k -> new LinkedHashSet<>(8)).add(one);
        }
        return map;
    }
}
