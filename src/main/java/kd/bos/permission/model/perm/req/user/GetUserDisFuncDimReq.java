/*
 * Reuses every filter of GetUserFuncDimReq unchanged. A distinct type lets a caller ask for
 * disabled rows by class while sharing all fields.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.Map;
import java.util.Set;

/** Filter of user disabled function rows by dimension; the same criteria as GetUserFuncDimReq. */
public class GetUserDisFuncDimReq extends GetUserFuncDimReq {

    /**
     * Leaves every inherited filter null.
     */
    public GetUserDisFuncDimReq() {
    }

    public GetUserDisFuncDimReq(Integer returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumberSet,
            Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet,
            Set<String> permItemNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Map<String, Set<String>> dimTypeDimNumSetMap) {
        // Passes all twelve arguments through in the same order, so positions must match the
        // parent constructor.
        super(returnType, mainIdSet, userIdSet, userNumberSet, appIdSet, appNumSet, entNumSet, permItemIdSet, permItemNumSet,
                dimTypeSet, dimIdSet, dimTypeDimNumSetMap);
    }
}
