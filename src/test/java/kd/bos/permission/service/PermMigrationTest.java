/*
 * Drives migration and metadata calls and checks each one two ways: by the service's own answers
 * and by reading the permission tables with rows(). The export test first snapshots a role's rows
 * and exports generated SQL to files. It then lets the upgrade pre-process remove the rows,
 * imports the files and expects the identical snapshot back. The upgrade test runs three append
 * methods in sequence, so each later call also copies grants the earlier ones added. The map test
 * saves and drops an entity check mapping, then probes app and form lookups against rows it
 * inserts itself.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;

/** Job D19 through the registered permission service: migration scripts, upgrades, the entity map, app metadata. */
class PermMigrationTest {
    @BeforeAll
    static void setUp() {
        host();
    }

    /** Every column of the rows, one string a row, in order. */
    private static List<String> rows(String sql, Object... params) {
        // The handler appends each column value followed by '|', so a one-column row holding x
        // reads back as "x|" and a null column as "null|". Rows keep the order the query returns
        // them in.
        return DB.query(DBRoute.permission, sql, params, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(rs.getObject(i)).append('|');
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    /**
     * Snapshot of one role across five tables. Only the detail rows are ordered, by fentryid, so
     * two snapshots taken with no change between them compare equal even when the role has several
     * items.
     */
    private static List<String> roleRows(String role) {
        List<String> all = new ArrayList<>(rows("SELECT * FROM t_perm_role WHERE fid = ?", role));
        all.addAll(rows("SELECT * FROM t_perm_role_l WHERE fid = ?", role));
        all.addAll(rows("SELECT * FROM t_perm_roleperm WHERE fcomroleid = ?", role));
        all.addAll(rows("SELECT * FROM t_perm_rolepermdetial WHERE froleid = ? ORDER BY fentryid", role));
        all.addAll(rows("SELECT * FROM t_perm_userrole WHERE froleid = ?", role));
        return all;
    }

    @Test
    void comRolesExportedToFilesComeBackOnImport() throws Exception {
        long u = user(), org = bizOrg(root);
        String role = role(BILL, VIEW, ADDNEW);
        assign(u, org, role, true);
        List<String> before = roleRows(role);
        // The role with two items and one user assignment yields six rows in all across the five
        // tables.
        assertEquals(6, before.size());
        Path dir = Files.createTempDirectory("permexport");
        // The returned entries are read below as file URIs, and this role's export is expected to
        // span more than one file.
        List<String> files = ps().exportDataBySqlFile(ps().generateComRolesSql(Set.of(role)), dir.toString(), 4);
        assertTrue(files.size() > 1);
        List<PermUpgradePreProcessFile> pre = new ArrayList<>();
        for (String file : files) {
            PermUpgradePreProcessFile f = new PermUpgradePreProcessFile();
            f.setFileName(file);
            f.setContent(Files.readString(Path.of(URI.create(file))));
            pre.add(f);
        }
        // After pre-processing no row of the role is left and checkPermission answers 0. After the
        // import the snapshot matches the one taken before row for row, in order, and the check
        // answers 1 again.
        assertTrue(ps().upgradePreProcess(pre).isOk());
        assertEquals(List.of(), roleRows(role));
        assertEquals(0, ps().checkPermission(u, "DIM_ORG", org, APP, BILL, VIEW));

        assertTrue(ps().importDataBySqlFile(files));
        assertEquals(before, roleRows(role));
        assertEquals(1, ps().checkPermission(u, "DIM_ORG", org, APP, BILL, VIEW));
        Path bad = dir.resolve("bad.sql");
        // The script's DELETE would succeed but its INSERT names a missing table. The import must
        // answer false and keep the deleted detail rows, so the snapshot below is still unchanged.
        Files.writeString(bad, "DELETE FROM t_perm_rolepermdetial WHERE froleid = '" + role + "';\nINSERT INTO t_perm_nosuch VALUES (1);\n");
        assertFalse(ps().importDataBySqlFile(List.of(bad.toString())));
        assertEquals(before, roleRows(role));
    }

    @Test
    void upgradesAppendGrantsOfOldItemsAndEntitiesToNewOnes() {
        String oldEnt = next("ent"), newEnt = next("ent"), app2 = next("app");
        String role = role(oldEnt, VIEW);
        StringBuilder info = new StringBuilder();
        // Each Object[] maps an old entity and item to a new pair. The role holding oldEnt VIEW
        // gains newEnt MODIFY, getData() answers 1, and info receives some text.
        PermResult r = ps().appendPermItemAuthUpgrade(List.<Object[]>of(new Object[]{oldEnt, VIEW, newEnt, MODIFY}), info);
        assertEquals(1, r.getData());
        assertFalse(info.toString().isBlank());
        // Sending the same mapping again adds nothing and answers 0.
        assertEquals(0, ps().appendPermItemAuthUpgrade(List.<Object[]>of(new Object[]{oldEnt, VIEW, newEnt, MODIFY}), info).getData());
        // The app-scoped form adds PRINT on oldEnt in APP beside the existing VIEW.
        assertEquals(1, ps().appendPermItemAuthByAppUpgrade(List.<Object[]>of(new Object[]{APP, oldEnt, VIEW, oldEnt, PRINT}), info).getData());
        // Mapping APP and oldEnt to app2 and newEnt copies both of the role's oldEnt grants, VIEW
        // and PRINT, hence 2. The newEnt MODIFY grant is not copied, since it is not on oldEnt.
        assertEquals(2, ps().appendPermByAppEntNumMapUpgrade(List.<Object[]>of(new Object[]{APP, oldEnt, app2, newEnt}), info).getData());
        // The substring strips the trailing '|' that rows() adds. Five grants remain: the
        // original, one from each item upgrade and two from the app-entity map.
        assertEquals(Set.of(APP + oldEnt + VIEW, APP + newEnt + MODIFY, APP + oldEnt + PRINT, app2 + newEnt + VIEW, app2 + newEnt + PRINT),
                Set.copyOf(rows("SELECT fappid || fentitynum || fitemid FROM t_perm_rolepermdetial WHERE froleid = ?", role)
                        .stream().map(s -> s.substring(0, s.length() - 1)).toList()));
    }

    @Test
    void entityMappedToAnotherCheckPermEntityAndAppLookups() {
        String ent = next("ent"), target = next("ent"), ext = next("ext");
        SaveEntityMapInfo map = new SaveEntityMapInfo();
        map.setEntityNum(ent);
        map.setAppId(APP);
        map.setCheckPermEntityNum(target);
        map.setCheckPermAppId(APP);
        // Saving with true adds the mapping, so ent is checked as target in APP. Saving the same
        // map with false drops it, and the lookup then answers ent itself.
        assertTrue(ps().saveCheckPermEntMap(List.of(map), true).isOk());
        assertArrayEquals(new String[]{target, APP}, ps().changeCheckPermEntity(ent, APP));
        assertTrue(ps().getAllCheckPermEntityMap().stream().anyMatch(m -> ent.equals(m.getEntityNum()) && target.equals(m.getCheckPermEntityNum())));
        assertTrue(ps().saveCheckPermEntMap(List.of(map), false).isOk());
        assertArrayEquals(new String[]{ent, APP}, ps().changeCheckPermEntity(ent, APP));

        // An app row whose fmasterid is APP. The relation below maps ext to APP and maps APP to
        // itself.
        exec("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid) VALUES (?, ?, 'PFTESTCLOUD', ?)", ext, ext, APP);
        GetExtAppAndOrgnlAppRelReq rel = new GetExtAppAndOrgnlAppRelReq();
        rel.setAppIdSet(Set.of(ext, APP));
        assertEquals(Map.of(ext, APP, APP, APP), ps().getExtAppAndOrgnlAppRel(rel));
        GetAppIdByFormNumReq byForm = new GetAppIdByFormNumReq();
        byForm.setEntityNumSet(Set.of(BILL, ent));
        // Only BILL is answered; ent gets no entry although it was mapped above.
        assertEquals(Map.of(BILL, APP), ps().getAppIdByFormNum(byForm));
        List<String> sysApps = ps().queryAllSysApp(true, false);
        // queryAllSysApp(true, false) is expected to include systemmanagement and leave out the
        // test app.
        assertTrue(sysApps.contains("systemmanagement") && !sysApps.contains("perm_testapp"), sysApps.toString());
        assertEquals("DIM_NULL", ps().getPermControlType().get(NODIM).getDimension());
        assertFalse(ps().notNeedCheckPermForEntityInApp(APP, BILL));
    }
}
