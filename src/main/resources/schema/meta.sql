-- Host metadata (clouds, apps, app runtime names, the business-object registry, app menus, gray app groups,
-- bill parameters) and the permission metadata the module keeps: permission items, permission control types,
-- entity-app relations, the check-permission entity map, the checked entities of all-user apps, the old
-- data rule switch and the module's parameters (switches).
CREATE TABLE t_meta_bizcloud (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE TABLE t_meta_bizcloud_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
-- fmasterid: the original app of an extension app (blank for an original app);
-- forgfunc: the org function (also the default view scheme id) of the app's forms.
CREATE TABLE t_meta_bizapp (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizcloudid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fdeploystatus CHAR(1) DEFAULT '2' NOT NULL,
    fmasterid VARCHAR(36) DEFAULT ' ' NOT NULL,
    forgfunc VARCHAR(36) DEFAULT ' ' NOT NULL,
    fisalluserapp CHAR(1) DEFAULT '0' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fseq INT DEFAULT 0 NOT NULL
);
CREATE TABLE t_meta_bizapp_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
-- fappid holds the app number.
CREATE TABLE t_meta_appruntime_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fappid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
-- The business objects of the apps (entity bos_entityobject); the id is the entity number.
CREATE TABLE t_meta_mainentityinfo (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fdentityid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_meta_mainentityinfo_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(100) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
-- fappid holds the app number; fformid the form the menu opens.
CREATE TABLE t_meta_appmenu (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fappid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fparentid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fformid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ',
    fseq INT DEFAULT 0 NOT NULL
);
-- Apps released to a user in gray (grayscale) release.
CREATE TABLE t_meta_grayappgroup (
    fuserid VARCHAR(36) NOT NULL,
    faccountid VARCHAR(100) NOT NULL,
    fappid VARCHAR(36) NOT NULL,
    fgroup VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_bas_billparameter (
    fformid VARCHAR(100) NOT NULL,
    fkey VARCHAR(100) NOT NULL,
    fvalue VARCHAR(2000) DEFAULT ' '
);
CREATE TABLE t_perm_permitem (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_permitem_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
-- fentitynum: the entity of the control objects (bos_org for DIM_ORG).
CREATE TABLE t_perm_ctrltype (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_perm_ctrltype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255) DEFAULT ' '
);
-- Further apps an entity's permission is assigned and checked in.
CREATE TABLE t_perm_bizobjapp (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizobjid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL
);
-- An entity of an app whose permission is checked as another entity (of another app).
CREATE TABLE t_perm_checkpermentity (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynum VARCHAR(100) NOT NULL,
    fappid VARCHAR(36) NOT NULL,
    fcheckpermentnum VARCHAR(100) NOT NULL,
    fcheckpermappid VARCHAR(36) NOT NULL
);
-- The entities of an all-user app whose permission is still checked.
CREATE TABLE t_perm_alluserappent (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR(36) NOT NULL,
    fentitynum VARCHAR(100) NOT NULL
);
CREATE TABLE t_perm_olddataruleenable (
    fid BIGINT NOT NULL PRIMARY KEY,
    fenableolddatarule CHAR(1) DEFAULT '1' NOT NULL
);
-- The module's parameters and switches, key -> value (see PermCommonUtil).
CREATE TABLE t_perm_param (
    fkey VARCHAR(100) NOT NULL PRIMARY KEY,
    fvalue VARCHAR(4000) DEFAULT ' '
);
-- The platform's preset permission items and the organisation control type.
INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('47150e89000000ac', 'view'), ('47156aff000000ac', 'addnew'),
    ('4715a0df000000ac', 'modify'), ('4715e1f1000000ac', 'delete'), ('4730fc9e000000ac', 'print'), ('4730fc9f000002ae', 'push'),
    ('4730fc5d000000ac', 'enable'), ('47160c2b000000ac', 'disable'), ('80513208000000ac', 'assigneduser');
INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('PI1', '47150e89000000ac', 'zh_CN', '查看'),
    ('PI2', '47156aff000000ac', 'zh_CN', '新增'), ('PI3', '4715a0df000000ac', 'zh_CN', '修改'), ('PI4', '4715e1f1000000ac', 'zh_CN', '删除'),
    ('PI5', '4730fc9e000000ac', 'zh_CN', '打印'), ('PI6', '4730fc9f000002ae', 'zh_CN', '下推'),
    ('PI7', '4730fc5d000000ac', 'zh_CN', '启用'), ('PI8', '47160c2b000000ac', 'zh_CN', '禁用'),
    ('PI9', '80513208000000ac', 'zh_CN', '查看已分配用户');
INSERT INTO t_perm_ctrltype (fid, fnumber, fentitynum) VALUES ('DIM_ORG', 'DIM_ORG', 'bos_org');
INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('PC1', 'DIM_ORG', 'zh_CN', '组织');
-- The system cloud, its system management app, which the permission forms (perm_role ...) belong to, and its
-- base-data app (number base), which the business-partner users (bos_bizpartneruser) belong to.
INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('SYS', 'SYS');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('18XSXYEL8//U', 'systemmanagement', 'SYS'), ('BASEAPP', 'base', 'SYS');
INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('SYSMANAGEL', '18XSXYEL8//U', 'zh_CN', '系统管理'),
    ('BASEAPPL', 'BASEAPP', 'zh_CN', '基础资料');
