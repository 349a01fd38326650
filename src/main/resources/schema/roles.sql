-- Business roles (t_perm_bizrole: _l its names; its common roles, extra and shielded permissions, isolation dimensions), role groups and the admin groups a common role is public to.
CREATE TABLE t_perm_bizrole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fusertype VARCHAR(100) DEFAULT ' ' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fname VARCHAR(255) DEFAULT ' ',
    fdescription VARCHAR(510) DEFAULT ' ',
    fgroupid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_bizrole_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ',
    fdescription VARCHAR(510) DEFAULT ' '
);
CREATE TABLE t_perm_bizrolecomrole (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_bizroleperm (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_bizroledisperm (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_bizroleorg (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL
);
CREATE TABLE t_perm_bizrolegroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_bizrolegroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_rolegroup (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_rolegroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_admingrouprole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusergroupid BIGINT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fmodifiable CHAR(1) DEFAULT '0' NOT NULL
);
