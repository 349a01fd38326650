// Stand-in for the host platform: the form metadata; a form is the entity of the same number (metadata/*.json).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public class FormMetadataCache {
    /** The form's entity (metadata key "entityTypeId", else the form itself) and caption; a form without metadata shows itself. */
    public static FormConfig getFormConfig(String formId) {
        if (!EntityMetadataCache.getEntityNumbers().contains(formId)) {
            return new FormConfig(formId, new LocaleString(formId));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        String entityTypeId = type.getEntityTypeId();
        return new FormConfig(entityTypeId == null ? formId : entityTypeId, type.getDisplayName());
    }

    /** The web API running the operation on the entity's data. */
    public static AbstractOperateWebApi getFormOperationApi(String entityTypeId, String operationKey) {
        return new AbstractOperateWebApi(operationKey);
    }
}
