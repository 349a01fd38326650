package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;

/** A user's field permission on an entity: the fields it may not read or not change, by dimension object. */
public class FieldPermission {

    public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        GetFieldControlRulesReq req = new GetFieldControlRulesReq();
        req.setUserId(userId);
        req.setDimId(orgId);
        req.setAppId(appId);
        req.setEntNum(entityNum);
        return FieldPermissionCache.getFieldControlRule(req);
    }

    public static Map<Long, FieldControlRule> getAllFieldControlRule(long userId, String appId, String entityNum) {
        return new HashMap<>(FieldPermissionCache.getDimRules(userId, appId, entityNum));
    }

    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        FieldControlRules rules = new FieldControlRules();
        rules.setDimObjRules(getAllFieldControlRule(userId, appId, entityNum));
        return rules;
    }

    /** The restrictions of all the user's dimension objects together. */
    public static FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum) {
        FieldControlRule sum = FieldPermissionCache.emptyRule();
        FieldPermissionCache.getDimRules(userId, appId, entityNum).values().forEach(rule -> FieldPermissionCache.merge(sum, rule));
        return sum;
    }

    /** Gives the target user the source user's own field permissions and field schemes (those it lacks). */
    public static void copyUserFieldPerm(long sourceUserId, long targetUserId) {
        try (TXHandle tx = TX.required()) {
            UserRoleDuplicator.copyRows("t_perm_userfieldperm", "fid", sourceUserId, targetUserId, null);
            UserRoleDuplicator.copyRows("t_perm_userfieldscheme", "fid", sourceUserId, targetUserId, null);
        }
        FieldPermissionCache.removeAllCache();
    }
}
