-- Data rules, field permissions and operation rules.
-- t_perm_datarule: ftype '1' a stored data rule (fcondition: its condition, a QFilter expression over the entity's
-- own properties such as "billstatus = 'C' and org.number like 'A%'"); ftype '0' (the default) a role's rule header
-- of the old model (one per role, app and entity; _entry names the rule per permission item, _prop per base data
-- property).
CREATE TABLE t_perm_datarule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fnumber VARCHAR(255) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdescription VARCHAR(510) DEFAULT ' ',
    fissystem CHAR(1) DEFAULT '0' NOT NULL,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fdisablerid VARCHAR(36) DEFAULT ' ',
    fdisabledate TIMESTAMP,
    fname VARCHAR(255) DEFAULT ' ',
    fcondition VARCHAR(4000) DEFAULT ' ',
    fremark VARCHAR(255) DEFAULT ' ',
    ftype CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_datarule_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' ',
    fdescription VARCHAR(510) DEFAULT ' '
);
CREATE TABLE t_perm_datarule_entry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_datarule_prop (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fpropkey VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fpropentnum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
-- A set of data rules (old model): a role's (t_perm_roledatarules) or a user's (t_perm_userdatarules, under a view
-- scheme and resource type); each entry names an app entity and a t_perm_datarule (a rule, or a role's header).
CREATE TABLE t_perm_datarules (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fnumber VARCHAR(255) DEFAULT ' ' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fname VARCHAR(255) DEFAULT ' ',
    fcreateorgid BIGINT DEFAULT 0 NOT NULL,
    fviewschemeid BIGINT DEFAULT 0 NOT NULL,
    fresourcetype VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_datarules_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_datarules_entry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_roledatarules (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatarulesid BIGINT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_userdatarules (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatarulesid BIGINT DEFAULT 0 NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
-- A user's over-all data rule on an entity: it narrows whatever the user's roles and own rules allow.
CREATE TABLE t_perm_useroveralldr (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL
);
-- New model: a role's rule per permission item (t_perm_roledatarule) and per base data property (_prop).
CREATE TABLE t_perm_roledatarule (
    fid BIGINT NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP
);
CREATE TABLE t_perm_roledatarule_prop (
    fid BIGINT NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropkey VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropentnum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP
);
-- A user's own rules on a dimension object (with its direct function permissions).
CREATE TABLE t_perm_userdatarule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_userdatarule_prop (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropkey VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpropentnum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fincludesuborg CHAR(1) DEFAULT '0' NOT NULL,
    fdataruleid BIGINT DEFAULT 0 NOT NULL
);
-- Merged data permissions (a condition on an entity) of roles and users.
CREATE TABLE t_perm_dataperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcondition VARCHAR(4000)
);
CREATE TABLE t_perm_roledataperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdatapermid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_userdataperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fdatapermid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fincludesuborg CHAR(1) DEFAULT '0' NOT NULL
);
-- Field permissions: a role's header (t_perm_fieldperm, linked by t_perm_rolefieldperm) and its fields
-- (t_perm_fieldpermdetail; control mode "10" no view, "20" no edit, "0" no control).
CREATE TABLE t_perm_fieldperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fmasterid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_rolefieldperm (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    ffieldpermid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_fieldpermdetail (
    fentryid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    ffieldname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcontrolmode VARCHAR(20) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
-- Field permission schemes (fields with their control modes) and their use by roles and users.
CREATE TABLE t_perm_fieldpermscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_fieldpermscheme_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_fieldpermschemeentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    ffieldname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcontrolmode VARCHAR(20) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_rolefieldscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    ffieldpermschemeid BIGINT DEFAULT 0 NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentnum VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_userfieldperm (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    ffieldname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcontrolmode VARCHAR(20) DEFAULT ' ' NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fincludesub CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_perm_userfieldscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    ffieldpermschemeid BIGINT DEFAULT 0 NOT NULL,
    fappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdimtype VARCHAR(100) DEFAULT 'bos_org' NOT NULL,
    fdimid BIGINT DEFAULT 0 NOT NULL,
    fincludesub CHAR(1) DEFAULT '0' NOT NULL
);
-- Operation rules: per app entity (t_perm_opruleobj), the condition rows must meet for an operation
-- (t_perm_oprule), the users, user groups and roles exempt from them, and the directors per org.
CREATE TABLE t_perm_opruleobj (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fobjenabled CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_opruleobj_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_oprule (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    foperation_key VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcondition VARCHAR(4000),
    fnotmatchtips VARCHAR(510) DEFAULT ' ',
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_opruleexuser (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fuserid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_opruleexusrgrp (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fusergroupid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_perm_opruleexrole (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    froleid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_perm_director (
    fid BIGINT NOT NULL PRIMARY KEY,
    fopruleobjid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fdirectorid BIGINT DEFAULT 0 NOT NULL
);
