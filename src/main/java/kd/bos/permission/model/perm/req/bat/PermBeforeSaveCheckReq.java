/*
 * Mutable carrier for the records to check before an import save. It extends the common check
 * request that holds failFast and the preloaded lookup map. The records come as either a
 * String-keyed map or a list of the generic type T. The import type and key-field names describe
 * how the records are matched.
 */
package kd.bos.permission.model.perm.req.bat;

import java.util.List;
import java.util.Map;

import kd.bos.permission.enums.EnumsImportType;

/** Import rows to check before saving, as a map (by business key) or a list, with the import type and the match fields. */
public class PermBeforeSaveCheckReq<T> extends PermCheckReq {
    /**
     * Its String keys mean each key holds one record, so a later put with the same key replaces
     * the earlier one.
     */
    private Map<String, T> needCheckBeanMap;
    /**
     * This is a List, so it keeps order and duplicates, unlike the map.
     */
    private List<T> needCheckBeanList;
    private EnumsImportType enumsImportType;
    /**
     * This holds field names as Strings. How they are used is not defined here.
     */
    private List<String> keyFieldList;

    public Map<String, T> getNeedCheckBeanMap() {
        return needCheckBeanMap;
    }

    public void setNeedCheckBeanMap(Map<String, T> needCheckBeanMap) {
        this.needCheckBeanMap = needCheckBeanMap;
    }

    public List<T> getNeedCheckBeanList() {
        return needCheckBeanList;
    }

    public void setNeedCheckBeanList(List<T> needCheckBeanList) {
        this.needCheckBeanList = needCheckBeanList;
    }

    public EnumsImportType getEnumsImportType() {
        return enumsImportType;
    }

    /**
     * Stores the enum constant and may be left null.
     */
    public void setEnumsImportType(EnumsImportType enumsImportType) {
        this.enumsImportType = enumsImportType;
    }

    public List<String> getKeyFieldList() {
        return keyFieldList;
    }

    public void setKeyFieldList(List<String> keyFieldList) {
        this.keyFieldList = keyFieldList;
    }
}
