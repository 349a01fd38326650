/*
 * Tests the user and org service returned by users() against an org tree built once in tree(): a
 * company, a department and a team, with a head on each and staff in the department and the team.
 * The tests cover these areas: workflow person queries by query type, department and company
 * lookups, users of orgs while one user is disabled, position upkeep, and reporting relations
 * between positions. All tests share the tree and its user ids. Direct table updates either
 * restore their state in finally blocks or, as with u2's position row in keepsPositions, leave it
 * changed.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.exec;
import static kd.bos.permission.PermFixture.map;
import static kd.bos.permission.PermFixture.next;
import static kd.bos.permission.PermFixture.org;
import static kd.bos.permission.PermFixture.pos;
import static kd.bos.permission.PermFixture.root;
import static kd.bos.permission.PermFixture.user;
import static kd.bos.permission.PermFixture.users;
import static kd.bos.permission.PermFixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.permission.PermFixture;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.permission.model.Position;

/** Jobs C3, C4, C5, C8, C9: people found through the org tree, positions and reporting relations. */
class UserOrgServiceImplTest {
    /**
     * The fixed id of a report type that keepsReportingRelations upserts as enabled;
     * getReportType(false) must still list it.
     */
    private static final long PRESET_TYPE = 1690596074244322304L;
    // company c > department d > team e; cm, dm, em head them, u1 and u2 work in d, eu in e
    private static long c, d, e, cm, dm, em, u1, u2, eu;

    @BeforeAll
    static void tree() {
        PermFixture.host();
        // c is created with flag 1, and getCompanyByUserIds reports c as the company of both eu
        // and cm; d and e use 0.
        c = org(root, 1);
        d = org(c, 0);
        e = org(d, 0);
        // A true second flag makes the position-holder the head of that org.
        cm = user(pos(c, true, false));
        dm = user(pos(d, true, false));
        em = user(pos(e, true, false));
        // u1 also holds a position in e with the third flag set, yet findsDepartmentsAndCompany
        // expects d as u1's main org.
        u1 = user(pos(d, false, false), pos(e, false, true));
        u2 = user(pos(d, false, false));
        eu = user(pos(e, false, false));
    }

    /**
     * Unused ids are passed as 0, and the result is copied to a set so assertions ignore order.
     */
    private static Set<Long> person(PersonQueryType type, long orgId, long userId, boolean querySuperior) {
        PersonQueryParam p = new PersonQueryParam();
        p.setQueryType(type);
        p.setOrgId(orgId);
        p.setUserId(userId);
        p.setQuerySuperior(querySuperior);
        return Set.copyOf(users().getPerson(p));
    }

    @Test
    void findsWorkflowParticipants() {
        assertEquals(Set.of(dm, u1, u2), person(PersonQueryType.ALL_OF_ORG, d, 0, false));
        // Including sub-orgs adds e's head em and staff eu to d's three people.
        assertEquals(Set.of(dm, u1, u2, em, eu), person(PersonQueryType.ALL_OF_ORG_INCLUDE_SUB, d, 0, false));
        long empty = org(e, 0);
        // The new org under e has nobody, so with querySuperior true the query returns em, the
        // head of the org above.
        assertEquals(Set.of(em), person(PersonQueryType.MANAGER_OF_ORG, empty, 0, true));
        // Subordinates of dm are the staff of d only; em and eu in the sub-org are not returned.
        assertEquals(Set.of(u1, u2), person(PersonQueryType.ALL_OF_SUBORDINATE, 0, dm, false));
        assertEquals(Set.of(dm), person(PersonQueryType.MANAGER_OF_SUPERIOR, 0, u1, false));
        assertEquals(Set.of(cm), person(PersonQueryType.MANAGER_OF_SUPERIOR, 0, dm, false));
        // u1's superior is dm, so the indirect superior is cm, head of the company above d.
        assertEquals(Set.of(cm), person(PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR, d, u1, false));
        assertEquals(Set.of(cm), person(PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR, 0, u1, false), "org 0: the main department");
        assertEquals(Set.of(u2), person(PersonQueryType.ALL_OF_EQUATIVE, 0, u1, false), "org 0: the main department");
        List<Long> found = new java.util.ArrayList<>();
        // This overload adds the found ids to the given list and returns an empty string.
        assertEquals("", users().getPerson(d, u1, PersonQueryType.MANAGER_OF_ORG, found));
        assertEquals(List.of(dm), found);
        // configured superiors: u reports to s, s to t; t is u's indirect superior
        long t = user(pos(c, false, false));
        // u works in a new sub-org of c with no head, and s in c; the "superior" key sets the
        // reporting line u to s, and s to t.
        Map<String, Object> sp = pos(c, false, false), up = pos(org(c, 0), false, false);
        sp.put("superior", t);
        long s = user(sp);
        up.put("superior", s);
        long u = user(up);
        // The configured superior s is returned, not cm, the head of c.
        assertEquals(Set.of(s), person(PersonQueryType.MANAGER_OF_SUPERIOR, 0, u, false));
        assertEquals(Set.of(t), person(PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR, 0, u, false));
        // Keys of the returned map are the leaders' user ids: dm above u1, cm above dm.
        assertEquals(Set.of(dm), users().getSuperiorOrgLeaderInfo(u1).keySet());
        assertEquals(Set.of(cm), users().getSuperiorOrgLeaderInfo(dm).keySet());
    }

    @Test
    void findsDepartmentsAndCompany() {
        assertEquals(d, users().getUserMainOrgId(u1));
        assertEquals(Set.of(d, e), Set.copyOf(users().getUserMainOrgIds(List.of(u1, eu))));
        assertEquals(List.of(d), users().getInchargeOrgs(dm, false));
        assertTrue(users().getInchargeOrgs(dm, true).containsAll(List.of(d, e)));
        assertEquals(Set.of(root, c, d, e), users().getDepartmentIncludeSuperior(eu));
        assertEquals(Map.of(u1, List.of(d)), users().getUserDepartments(List.of(u1), true, false));
        assertEquals(Map.of(eu, c, cm, c), users().getCompanyByUserIds(List.of(eu, cm)));
        // moved starts in company c2 and is then given only a position in d2 under c2.
        long c2 = org(root, 1), d2 = org(c2, 0), moved = user(pos(c2, false, false));
        users().updatePosition(List.of(UserServiceImplTest.param(moved, map("entryentity", List.of(pos(d2, false, false))))));
        // The department chain now runs root, c2, d2, and c2 stays the company.
        assertEquals(Set.of(root, c2, d2), users().getDepartmentIncludeSuperior(moved));
        assertEquals(Map.of(moved, c2), users().getCompanyByUserIds(List.of(moved)));
    }

    @Test
    void findsUsersOfOrgs() {
        // u2 is disabled directly in the table; the finally block re-enables it so later tests see
        // the original tree.
        exec("UPDATE t_sec_user SET fenable = '0' WHERE fid = ?", u2);
        try {
            // Users of e include u1 through its second position and the head em.
            assertEquals(Set.of(u1, eu, em), users().getAllUsersOfOrg(0, List.of(e), false, false));
            assertEquals(Set.of(u1), users().getAllUsersOfOrg(2, List.of(d), true, false));
            assertEquals(Set.of(dm, u1, u2, em, eu), users().getAllUsersOfOrg(List.of(d), true, true));
            // Of the candidates dm and u2, only dm comes back while u2 is disabled.
            assertEquals(Set.of(dm), users().getAllUsersOfOrg(List.of(d), false, false, List.of(dm, u2)));
            // The result is keyed by each condition's org id as a string; isManager limits d to
            // its head.
            Map<String, List<Long>> byOrg = users().getPersonByCondition(List.of(map("orgId", d, "isManager", true),
                    map("orgId", e, "isIncludeDisable", true)));
            assertEquals(List.of(dm), byOrg.get(String.valueOf(d)));
            assertEquals(Set.of(u1, em, eu), Set.copyOf(byOrg.get(String.valueOf(e))));
        } finally {
            exec("UPDATE t_sec_user SET fenable = '1' WHERE fid = ?", u2);
        }
        // a root whose number ends another root's number owns none of the other's sub-orgs
        String number = next("r");
        long r1 = org(0, 0, number), r2 = org(0, 0, "z" + number), sub = org(r2, 0);
        long worker = user(pos(sub, false, false));
        Map<String, List<Long>> byRoot = users().getPersonByCondition(List.of(map("orgId", r1, "isIncludeSubOrg", true),
                map("orgId", r2, "isIncludeSubOrg", true)));
        // r1 has no sub-orgs, so its list is empty and does not pick up the worker under r2.
        assertEquals(List.of(), byRoot.get(String.valueOf(r1)));
        assertEquals(List.of(worker), byRoot.get(String.valueOf(r2)));
    }

    private static Position position(String number, long dpt, long superior) {
        Position p = new Position();
        p.setNumber(number);
        p.setName(new LocaleString(number));
        p.setDptId(dpt);
        p.setEnable(true);
        p.setSuperiorPositionId(superior);
        return p;
    }

    @Test
    void keepsPositions() {
        // After this save head carries its new id, which staff then uses as its superior position.
        Position head = position(next("p"), d, 0);
        users().addOrUpdatePositions(List.of(head));
        Position staff = position(next("p"), d, head.getId());
        Position bad = position(next("p"), 0, 0);
        Map<?, ?> saved = (Map<?, ?>) users().addOrUpdatePositions(List.of(staff, bad));
        // Results are keyed by position number: an empty string for a saved position, and a
        // message for one with department 0.
        assertEquals("", saved.get(staff.getNumber()));
        assertTrue(!"".equals(saved.get(bad.getNumber())), "a position needs its department");
        assertEquals(head.getId(), users().getPositions(List.of(staff.getId()), true).get(staff.getId()).getSuperiorPositionId());
        assertEquals(staff.getId(), users().getPositionsByNumber(List.of(staff.getNumber()), false).get(staff.getNumber()).getId());
        assertTrue(users().getPositionIdsByDptId(List.of(d)).get(d).containsAll(Set.of(head.getId(), staff.getId())));

        // Points the user-position row whose fid is u2's id at staff; this change is not undone.
        exec("UPDATE t_sec_userposition SET fpostid = ? WHERE fid = ?", staff.getId(), u2);
        assertEquals(Set.of(u2), users().getPeopleUnderPosition(Set.of(staff.getId())).get(staff.getId()).stream()
                .map(u -> u.getLong("id")).collect(java.util.stream.Collectors.toSet()));
        // Disabling returns an empty string per id and sets fenable to '0'.
        assertEquals(Map.of(staff.getId(), ""), users().disablePosition(Set.of(staff.getId())));
        assertEquals("0", value("SELECT fenable FROM t_org_position WHERE fid = ?", staff.getId()));
        // With the table renamed, enabling throws inside the service, and the test expects an
        // error message for the id instead of an exception; finally restores the table.
        exec("ALTER TABLE t_org_position RENAME TO t_org_position_away");
        try {
            String msg = users().enablePosition(Set.of(staff.getId())).get(staff.getId());
            assertTrue(msg != null && !msg.isEmpty(), "an operation that throws fails its positions");
        } finally {
            exec("ALTER TABLE t_org_position_away RENAME TO t_org_position");
        }
        users().enablePosition(Set.of(staff.getId()));
        // This overload takes string-valued maps and returns its results keyed by the new position
        // id.
        Map<Long, String> added = users().addOrUpdatePosition(List.of(Map.of("number", next("p"), "name", "新岗位",
                "dptid", String.valueOf(e), "ismainposition", "true")));
        long extra = added.keySet().iterator().next();
        assertEquals(e, value("SELECT fdptid FROM t_org_position WHERE fid = ? AND fismainposition = '1'", extra));
        assertEquals(Map.of(d, ""), users().setMainPositionByDptIds(Map.of(d, staff.getId())));
        // A freshly generated id with no row behind it.
        long gone = DB.genLongId("t_org_position");
        // a position that is not there is reported, the others are deleted
        assertEquals(Map.of(extra, "", gone, "Data " + gone + " of bos_position does not exist."), users().deletePosition(Set.of(extra, gone)));
        assertEquals(null, value("SELECT fid FROM t_org_position WHERE fid = ?", extra));
    }

    @Test
    void keepsReportingRelations() {
        // MERGE keyed on fid inserts the preset type or leaves a single row if it is already
        // there.
        exec("MERGE INTO t_org_reporttype (fid, fnumber, fenable) KEY (fid) VALUES (?, 'preset', '1')", PRESET_TYPE);
        long other = DB.genLongId("t_org_reporttype");
        exec("INSERT INTO t_org_reporttype (fid, fnumber, fenable) VALUES (?, ?, '0')", other, next("t"));
        // Passing true also lists the disabled type, and false leaves it out.
        assertTrue(users().getReportType(true).containsKey(other));
        assertTrue(!users().getReportType(false).containsKey(other) && users().getReportType(false).containsKey(PRESET_TYPE));

        Position boss = position(next("p"), c, 0), a = position(next("p"), d, 0), b = position(next("p"), d, 0);
        users().addOrUpdatePositions(List.of(boss, a, b));
        long missing = DB.genLongId("t_org_position");
        // There are four inputs: two valid links under boss, one with an unsaved type and no
        // superior, and one whose position does not exist; each input gets an entry.
        Map<Long, String> saved = users().addOrUpdateReportRelation(List.of(
                Map.of("typeid", other, "positionid", a.getId(), "suppositionid", boss.getId()),
                Map.of("typeid", other, "positionid", b.getId(), "suppositionid", boss.getId()),
                Map.of("typeid", DB.genLongId("t_org_reporttype"), "positionid", a.getId()),
                Map.of("typeid", other, "positionid", missing)));
        assertEquals(4, saved.size());
        assertEquals("该岗位不存在。", saved.get(missing));
        // The superior position id comes back as a string.
        assertEquals(String.valueOf(boss.getId()), users().getSuperiorPosition(other, a.getId()));
        assertEquals(Set.of(a.getId(), b.getId()), users().getSuperiorPositions(other, List.of(a.getId(), b.getId())).keySet());

        // Deletion is keyed by type and then position; an empty message marks each removed
        // relation.
        Map<Long, Map<Long, String>> deleted = users().deleteReportRelation(Map.of(other, Set.of(a.getId(), b.getId())));
        assertEquals(Map.of(other, Map.of(a.getId(), "", b.getId(), "")), deleted);
        assertTrue(users().getSuperiorPositions(other, List.of(a.getId(), b.getId())).isEmpty());
    }
}
