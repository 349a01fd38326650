-- Function permissions: common roles (t_perm_role, _l its names) and their items (t_perm_roleperm, t_perm_rolepermdetial), role assignments to users and user groups on dimension objects, direct grants and shields, business-role assignments, super users, user groups, custom org view schemes, the all-user-app black list and the org views.
CREATE TABLE t_perm_role (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    froletype VARCHAR(20) DEFAULT ' ' NOT NULL,
    fbizdomainid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fgroupid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdimtypeid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fcreateadmingrp BIGINT DEFAULT 0 NOT NULL,
    fusescope CHAR(1) DEFAULT '0' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fissystem CHAR(1) DEFAULT '0' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
CREATE TABLE t_perm_role_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ',
    fremark VARCHAR(510) DEFAULT ' '
);
CREATE TABLE t_perm_roleperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fcomroleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fcreatetime TIMESTAMP,
    fcreator BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP,
    fmodifier BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_rolepermdetial (
    fentryid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fcontrolmode VARCHAR(20) DEFAULT ' ' NOT NULL,
    fitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fsource VARCHAR(20) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_userrole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fsource VARCHAR(10) DEFAULT ' ' NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP,
    ffromtypedesc VARCHAR(500) DEFAULT ' '
);
CREATE TABLE t_perm_userperm (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'DIM_ORG' NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_userpermdetail (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fincludesub CHAR(1) DEFAULT '0' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fcontrolmode VARCHAR(20) DEFAULT ' ' NOT NULL,
    fsource VARCHAR(10) DEFAULT '1' NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    ffromtypedesc VARCHAR(500) DEFAULT ' '
);
CREATE TABLE t_perm_disfunperm (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fincludesub CHAR(1) DEFAULT '0' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    ffrom INT DEFAULT 0 NOT NULL,
    ffromtypedesc VARCHAR(500) DEFAULT ' '
);
CREATE TABLE t_perm_usrgrprole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusrgrpid BIGINT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP
);
CREATE TABLE t_perm_userbizrole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP
);
CREATE TABLE t_perm_usrgrpbizrole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusrgrpid BIGINT DEFAULT 0 NOT NULL,
    fbizroleid BIGINT DEFAULT 0 NOT NULL,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP
);
CREATE TABLE t_perm_superuser (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_sec_usergroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_sec_usergroup_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_sec_usergroupstaff (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusergroupid BIGINT DEFAULT 0 NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_custviewscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fbizobjectid VARCHAR(100) DEFAULT ' ' NOT NULL,
    forgfuncid BIGINT,
    fviewschemeid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_alluserappblacklist (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_org_viewschema (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    ftreetypeid BIGINT DEFAULT 0 NOT NULL,
    fisdefault CHAR(1) DEFAULT '0' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_org_viewschema_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
