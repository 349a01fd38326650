package kd.bos.permission.api;

import java.util.List;

/** The dimension objects a user holds a permission on: all of them, or the listed ones. */
public interface HasPermDimObjResult {
    boolean hasAllDimObjPerm();

    List<Long> getHasPermDimObjs();
}
