/*
 * Validates and saves a batch of positions in bos_position, one at a time, collecting a message
 * per position number. For each position it checks the required fields, the department and the
 * superior, then finds the stored row by id or by number, or starts a new one. The position and
 * its report relation of the preset type are saved together in one transaction, and the id is
 * written back to the input only after that commits. saveReportRelation keeps that relation in
 * step with the superior, removing it when there is no superior.
 */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.Position;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Imports positions (bos_position): a position with an id updates it, one without updates the position of the same
 * number or adds one. The superior position is kept both on the position and as its relation of the preset report
 * type. The result maps each position number to "" when saved or to its error; saved positions get their id.
 */
public class UserPositionSaveServiceImpl {
    private static final Log log = LogFactory.getLog(UserPositionSaveServiceImpl.class);
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static final String BOS_POSITION = "bos_position";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    // 内置汇报类型：默认汇报关系
    private static final long PRESET_TYPE_ID = 1690596074244322304L;

    private final List<Position> positionList;

    public UserPositionSaveServiceImpl(List<Position> positionList) {
        this.positionList = positionList;
    }

    /**
     * Results are keyed by number, so two positions with the same number leave only the later
     * message; an exception from one position is recorded as its message and the loop goes on.
     */
    public Map<String, String> save() {
        Map<String, String> result = new HashMap<>(positionList.size());
        for (Position position : positionList) {
            try {
                String msg = save(position);
                result.put(position.getNumber(), msg == null ? "" : msg);
            } catch (Exception e) {
                log.warn("保存岗位失败：" + e.getMessage(), e);
                result.put(position.getNumber(), e.getMessage());
            }
        }
        return result;
    }

    /**
     * Every check runs before anything is written, so a returned message means nothing was stored
     * for this position.
     */
    private String save(Position position) {
        if (StringUtils.isBlank(position.getNumber()) || position.getName() == null
                || StringUtils.isBlank(position.getName().getLocaleValue())) {
            return ResManager.loadKDString("岗位编码和名称不能为空。", "UserPositionSaveServiceImpl_0", SYSTEM_TYPE);
        }
        if (!QueryServiceHelper.exists("bos_adminorg", position.getDptId())) {
            return ResManager.loadKDString("所属部门不存在。", "UserPositionSaveServiceImpl_1", SYSTEM_TYPE);
        }
        long superiorId = position.getSuperiorPositionId();
        // A superior id of 0 means none; otherwise it must exist and must not be the position
        // itself, which only catches self-reference when an id is given.
        if (superiorId != 0 && (superiorId == position.getId() || !QueryServiceHelper.exists(BOS_POSITION, superiorId))) {
            return ResManager.loadKDString("上级岗位不存在。", "UserPositionSaveServiceImpl_2", SYSTEM_TYPE);
        }
        // With id 42 the row is looked up by id; with id 0 and number "P01" it is looked up by
        // number, and if none is found a new position is created.
        QFilter keyFilter = position.getId() != 0 ? new QFilter("id", "=", position.getId())
                : new QFilter("number", "=", position.getNumber());
        DynamicObject positionObj = BusinessDataServiceHelper.loadSingle(BOS_POSITION, new QFilter[]{keyFilter});
        if (positionObj == null && position.getId() != 0) {
            return ResManager.loadKDString("岗位不存在。", "UserPositionSaveServiceImpl_3", SYSTEM_TYPE);
        }
        // The number clash check is needed only for existing rows: a new row is created only after
        // the number lookup found nothing, while an id lookup may carry a changed number.
        boolean isNew = positionObj == null;
        if (isNew) {
            positionObj = BusinessDataServiceHelper.newDynamicObject(BOS_POSITION);
        } else if (QueryServiceHelper.exists(BOS_POSITION, new QFilter[]{new QFilter("number", "=", position.getNumber()),
                new QFilter("id", "!=", positionObj.getLong("id"))})) {
            return ResManager.loadKDString("岗位编码已存在。", "UserPositionSaveServiceImpl_4", SYSTEM_TYPE);
        }
        OrgViewUtils.genCommonField(positionObj, isNew);
        positionObj.set("number", position.getNumber());
        // putAll merges locales, so a locale missing from the input keeps its stored text.
        positionObj.getLocaleString("name").putAll(position.getName());
        positionObj.set("dpt", position.getDptId());
        positionObj.set("ismainposition", position.isMainPosition());
        positionObj.set("enable", position.isEnable() ? "1" : "0");
        positionObj.set("remarks", position.getRemarks() == null ? "" : position.getRemarks().getLocaleValue());
        positionObj.set("superiorposition", superiorId);
        long positionId = positionObj.getLong("id");

        // The position and its relation commit or roll back together; the rethrown exception ends
        // up as this number's message in save().
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{positionObj});
                saveReportRelation(positionId, superiorId);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // The id reaches the caller's object only after the commit succeeds.
        position.setId(positionId);
        return null;
    }

    /** The position's relation of the preset report type names the superior; no superior removes it. */
    private static void saveReportRelation(long positionId, long superiorId) {
        // The relation is identified by the preset report type together with this position.
        QFilter[] filters = {new QFilter("reporttype", "=", PRESET_TYPE_ID), new QFilter("position", "=", positionId)};
        if (superiorId == 0) {
            DeleteServiceHelper.delete(BOS_REPORT_RELATION, filters);
            return;
        }
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(BOS_REPORT_RELATION, filters);
        if (relation == null) {
            relation = BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_RELATION);
            // A new relation takes a fresh id from the t_org_reportrelation sequence and uses it
            // as its masterid too.
            long relationId = DB.genLongId("t_org_reportrelation");
            relation.set("id", relationId);
            relation.set("masterid", relationId);
            relation.set("reporttype", PRESET_TYPE_ID);
            relation.set("position", positionId);
        }
        relation.set("superiorposition", superiorId);
        SaveServiceHelper.save(new DynamicObject[]{relation});
    }
}
