/*
 * Operation plug-in of the admin group entity. Before a change it snapshots the groups with their
 * ranges and members; after a save or delete it hands the hook the range rows to remove and add,
 * read from JSON option variables. Those maps may be keyed by a group's number because a new group
 * has no id until it is saved, so fill() rewrites the keys into ids using the saved entities
 * before the hook runs.
 */
package kd.bos.permission.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.permission.service.AdminGroupService;

/**
 * Operation plug-in of perm_admingroup: runs AdminGroupService's save and delete hooks with the group
 * pre-images (ranges and members) and the range rows to delete and add that the option carries.
 */
public class AdminGroupOpPlugin extends PermOpPlugin {

    @Override
    protected IPermExt service() {
        return new AdminGroupService();
    }

    @Override
    protected PermOperationReq newReq(boolean delete) {
        return new AdmGrpOperationReq();
    }

    @Override
    protected String preImage(Set<String> mainIdSet) {
        // The operated ids arrive as non-blank, non-"0" primary-key strings; Long.valueOf throws
        // on any that is not numeric.
        Set<Long> ids = mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
        return compressJson(AdminGroupService.getAdmGrpMap(new GetAdmGrpReq(ids, true, true, true)));
    }

    @Override
    protected void fill(PermOperationReq req, DynamicObject[] dataEntities) {
        // the option's maps are keyed by the number of a saved group (or by its id); the hooks read group ids
        Map<String, String> idByNumber = new HashMap<>(8);
        // Entities without a number add no mapping, so keys naming them stay as given.
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.hasValue("number")) {
                idByNumber.put(dataEntity.getString("number"), String.valueOf(dataEntity.getPkValue()));
            }
        }
        // newReq always builds an AdmGrpOperationReq, so the cast holds for saves and deletes
        // alike.
        AdmGrpOperationReq r = (AdmGrpOperationReq) req;
        r.setWillDelFunpermMap(read("willDelFunpermMap", new TypeReference<Map<String, Set<AdmGrpFunperm>>>() {}, idByNumber));
        r.setWillAddFunpermMap(read("willAddFunpermMap", new TypeReference<Map<String, Set<AdmGrpFunperm>>>() {}, idByNumber));
        r.setWillDelBizUnitMap(read("willDelBizUnitMap", new TypeReference<Map<String, Set<AdmGrpBizUnit>>>() {}, idByNumber));
        r.setWillAddBizUnitMap(read("willAddBizUnitMap", new TypeReference<Map<String, Set<AdmGrpBizUnit>>>() {}, idByNumber));
        r.setWillDelOrgMap(read("willDelOrgMap", new TypeReference<Map<String, Set<AdmGrpOrg>>>() {}, idByNumber));
        r.setWillAddOrgMap(read("willAddOrgMap", new TypeReference<Map<String, Set<AdmGrpOrg>>>() {}, idByNumber));
        r.setWillDelOrgAddUserMap(read("willDelOrgAddUserMap", new TypeReference<Map<String, Set<AdmGrpOrgAddUser>>>() {}, idByNumber));
        r.setWillAddOrgAddUserMap(read("willAddOrgAddUserMap", new TypeReference<Map<String, Set<AdmGrpOrgAddUser>>>() {}, idByNumber));
        r.setWillDelAppMap(read("willDelAppMap", new TypeReference<Map<String, Set<AdmGrpApp>>>() {}, idByNumber));
        r.setWillAddAppMap(read("willAddAppMap", new TypeReference<Map<String, Set<AdmGrpApp>>>() {}, idByNumber));
    }

    /**
     * Returns null when the variable is absent, so the request field stays null rather than
     * becoming an empty map, keeping "not sent" apart from "nothing to change".
     */
    private <T> Map<String, Set<T>> read(String name, TypeReference<Map<String, Set<T>>> type, Map<String, String> idByNumber) {
        String json = getOption().getVariableValue(name);
        if (null == json) {
            return null;
        }
        Map<String, Set<T>> map = new HashMap<>(8);
        try {
            // Each key is translated to an id when it names a saved group and kept as is
            // otherwise; keys that end up the same merge their rows. For example
            // {"G01":[a],"1001":[b]} with G01 saved as 1001 yields {"1001":[a,b]}.
            new ObjectMapper().readValue(json, type).forEach((key, rows) ->
                    map.computeIfAbsent(idByNumber.getOrDefault(key, key), k -> new HashSet<>(8)).addAll(rows));
        } catch (Exception e) {
            // Any parse failure is rethrown as a business exception carrying only the original
            // message.
            throw new KDBizException(e.getMessage());
        }
        return map;
    }
}
