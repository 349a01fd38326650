/*
 * Declares user maintenance and lookups, with no implementation. Batch writes take a
 * List<UserParam> and return void. Lookups return plain maps keyed by user, position or department
 * id, with values as Map<String, Object> rows or id lists. The position calls return Map<Long,
 * String> keyed by position id. Lookups by org take an includeSub-style flag and an
 * include-disabled flag.
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.permission.model.Position;
import kd.bos.permission.model.UserParam;

/** The user service: maintenance and lookups of users, positions and business partner users. */
public interface IUserService {

    /**
     * Every write from add through updatePosition, and also addOrUpdate and changePsw, takes a
     * List<UserParam> and returns void. A failure can reach the caller only as an exception.
     */
    void add(List<UserParam> userList);

    void update(List<UserParam> userList);

    void delete(List<UserParam> userList);

    void enable(List<UserParam> userList);

    void disable(List<UserParam> userList);

    void enableUser(List<UserParam> userList);

    void disableUser(List<UserParam> userList);

    void enableHR(List<UserParam> userList);

    void disableHR(List<UserParam> userList);

    void updatePosition(List<UserParam> userList);

    List<Map<String, Object>> get(List<Long> userIds);

    /**
     * Adds property-name arrays for the user row and for job rows, narrowing what each returned
     * map holds.
     */
    List<Map<String, Object>> get(List<Long> userIds, String[] properties, String[] jobProperties);

    List<Map<String, Object>> getPosition(List<Long> userIds);

    /**
     * Deprecated. It returns a String and takes a List<Long> resultList. The overload below takes
     * one PersonQueryParam and returns the List<Long> itself.
     */
    @Deprecated
    String getPerson(long orgId, long userId, PersonQueryType queryType, List<Long> resultList);

    List<Long> getPerson(PersonQueryParam personQueryParam);

    Map<Long, Map<String, Object>> getSuperiorOrgLeaderInfo(long userId);

    long getUserMainOrgId(long userID);

    List<Long> getUserMainOrgIds(List<Long> userIds);

    void addOrUpdate(List<UserParam> userList);

    List<Long> getAllUserType(boolean includeDisable);

    String getUserDefaultPsw();

    /**
     * Three getAllUsersOfOrg overloads: this one leads with an int jobType, another takes no
     * jobType, and the third also takes inUserIds. Each returns a Set, so user ids are not
     * repeated.
     */
    Set<Long> getAllUsersOfOrg(int jobType, List<Long> orgIds, boolean includeSubOrg, boolean includeDisableUser);

    List<Map<String, Object>> getAllUserContactType();

    Map<Long, Map<String, List<String>>> getUserContact(List<Long> userIds);

    Map<Long, List<String>> getUserContact(String contactTypeNumber, List<Long> userIds);

    Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath);

    Map<Long, Long> getCompanyByUserIds(List<Long> userIds);

    List<Long> getInchargeOrgs(long userId, boolean isIncludeSubOrg);

    Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds);

    List<Long> getBizPartnerByUserId(long userId);

    List<Long> getInChargeOfBizPartnerByUserId(long userId);

    Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable);

    Set<Long> getAllPartnerUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable);

    Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable, List<Long> inUserIds);

    Map<String, String> updateBizPartnerUserInfo(Map<String, Object> params);

    Map<String, Object> getBizPartnerUserInfo(Map<String, Object> params);

    Map<String, List<Long>> getPersonByCondition(List<Map<String, Object>> personQueryParams);

    /**
     * enable, disable and delete take a Set of position ids, so duplicates are dropped before the
     * call. Each returns a Map<Long, String> keyed by position id.
     */
    Map<Long, String> enablePosition(Set<Long> positionIds);

    Map<Long, String> disablePosition(Set<Long> positionIds);

    Map<Long, String> deletePosition(Set<Long> positionIds);

    Map<Long, Set<DynamicObject>> getPeopleUnderPosition(Set<Long> positionIds);

    Object addOrUpdatePositions(List<Position> positionList);

    Map<Long, String> addOrUpdatePosition(List<Map<String, String>> positionList);

    @Deprecated
    Map<Long, String> setMainPositionByDptIds(Map<Long, Long> mainPositionIds);

    Map<Long, Set<Long>> getPositionIdsByDptId(List<Long> dptIds);

    Map<Long, Map<Long, String>> deleteReportRelation(Map<Long, Set<Long>> relationMap);

    Map<Long, String> addOrUpdateReportRelation(List<Map<String, Long>> relationList);

    /**
     * Keyed by id here and by position number in getPositionsByNumber. Both can add superior
     * positions when the flag is true.
     */
    Map<Long, Position> getPositions(List<Long> positionIds, boolean isIncludeSuperiorPosition);

    Map<String, Position> getPositionsByNumber(List<String> positionNumberList, boolean isIncludeSuperiorPosition);

    Map<Long, Map<String, Object>> getReportType(boolean isIncludeDisable);

    Map<Long, Map<String, Object>> getSuperiorPositions(long reportTypeId, List<Long> positionIds);

    String getSuperiorPosition(long reportTypeId, long positionId);

    void changePsw(List<UserParam> userParamList);

    Set<Long> getDepartmentIncludeSuperior(long userId);

    Map<Long, List<Long>> getUserDepartments(List<Long> userIds, boolean onlyMainJob, boolean onlyInCharge);
}
