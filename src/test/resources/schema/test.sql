-- The tests' own bill (entities perm_testbill, perm_testuseorg, perm_testnodim, perm_testfree, perm_testsys of metadata/test.json).
CREATE TABLE t_perm_testbill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fuseorgid BIGINT DEFAULT 0 NOT NULL
);
-- The multi-basedata property "orgs" of perm_testbill.
CREATE TABLE t_perm_testbill_orgs (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fbasedataid BIGINT DEFAULT 0 NOT NULL
);
