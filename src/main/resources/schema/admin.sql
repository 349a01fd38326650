-- Administrators: admin schemes and admin types (with the function permissions of the virtual admin of a type), admin groups (a tree; _l their names) with their ranges (function permissions, business units, managed orgs, added users, apps) and members, admin domains (their function permissions), and the old-mode admins (t_perm_admin with their orgs, business units and extra users).
CREATE TABLE t_perm_adminscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_adminscheme_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_admintype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fadminschemeid BIGINT DEFAULT 0 NOT NULL,
    fallfunperm CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_admintype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_admintypefunperm (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_admingroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL,
    flongnumber VARCHAR(1000) DEFAULT ' ' NOT NULL,
    flevel INT DEFAULT 1 NOT NULL,
    fisleaf CHAR(1) DEFAULT '1' NOT NULL,
    fadminschemeid BIGINT DEFAULT 0 NOT NULL,
    fadmintypeid BIGINT DEFAULT 0 NOT NULL,
    fisdomain CHAR(1) DEFAULT '0' NOT NULL,
    fdomainid BIGINT DEFAULT 0 NOT NULL,
    fdescription VARCHAR(510) DEFAULT ' ',
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_admingroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE INDEX idx_perm_admingroup_lnum ON t_perm_admingroup (flongnumber);
CREATE TABLE t_perm_admingroupfunperm (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusergroupid BIGINT DEFAULT 0 NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_admingroupbizunit (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusergroupid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_admingrouporg (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusergroupid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_admingrouporgadduser (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusergroupid BIGINT DEFAULT 0 NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_admingroupapp (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusergroupid BIGINT DEFAULT 0 NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_useradmingroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fusergroupid BIGINT DEFAULT 0 NOT NULL
);
CREATE INDEX idx_perm_useradmingroup_user ON t_perm_useradmingroup (fuserid);
CREATE TABLE t_perm_admindomain (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_admindomain_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_admindomainperm (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_admin (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_adminorg (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fadminorgid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_adminbizunit (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbizunitid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_adminexuser (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
