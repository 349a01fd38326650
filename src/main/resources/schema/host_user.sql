-- Host user tables: t_sec_user (the user; _l its names, t_sec_userposition its positions, t_sec_usercontact its contacts,
-- t_sec_usertypes its user types) and t_sec_user_u (its login name and state, one row per user).
CREATE TABLE t_sec_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fusername VARCHAR(50) DEFAULT ' ' NOT NULL,
    fphone VARCHAR(50) DEFAULT ' ' NOT NULL,
    femail VARCHAR(80) DEFAULT ' ' NOT NULL,
    fgender VARCHAR(10) DEFAULT ' ' NOT NULL,
    fusertype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fbirthday TIMESTAMP,
    fidcard VARCHAR(50) DEFAULT ' ' NOT NULL,
    fidtype VARCHAR(10) DEFAULT ' ' NOT NULL,
    fpicturefield VARCHAR(255) DEFAULT ' ' NOT NULL,
    feid VARCHAR(50) DEFAULT ' ' NOT NULL,
    fopenid VARCHAR(50) DEFAULT ' ' NOT NULL,
    ftid VARCHAR(50) DEFAULT ' ' NOT NULL,
    fuid VARCHAR(50) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fisactived CHAR(1) DEFAULT '0' NOT NULL,
    fisregisted CHAR(1) DEFAULT '0' NOT NULL,
    fsource VARCHAR(50) DEFAULT ' ' NOT NULL,
    fpswstrategyid BIGINT DEFAULT 0 NOT NULL,
    fsortnumber INT DEFAULT 0 NOT NULL,
    fsimplepinyin VARCHAR(100) DEFAULT ' ' NOT NULL,
    ffullpinyin VARCHAR(255) DEFAULT ' ' NOT NULL,
    fpassword VARCHAR(255) DEFAULT ' ' NOT NULL,
    fpswhisstr VARCHAR(4000) DEFAULT ' ' NOT NULL,
    fpsweffectivedate TIMESTAMP,
    fislocked CHAR(1) DEFAULT '0' NOT NULL,
    ferrcount INT DEFAULT 0 NOT NULL,
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
CREATE TABLE t_sec_user_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    ftruename VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_userposition (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fdptid BIGINT DEFAULT 0 NOT NULL,
    forgstructureid BIGINT DEFAULT 0 NOT NULL,
    fposition VARCHAR(100) DEFAULT ' ' NOT NULL,
    fpostid BIGINT DEFAULT 0 NOT NULL,
    fisincharge CHAR(1) DEFAULT '0' NOT NULL,
    fispartjob CHAR(1) DEFAULT '0' NOT NULL,
    fsuperiorid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_sec_usercontact (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fcontacttypeid BIGINT DEFAULT 0 NOT NULL,
    fcontact VARCHAR(100) DEFAULT ' ' NOT NULL,
    fisdefault CHAR(1) DEFAULT '0' NOT NULL
);
CREATE TABLE t_sec_usertypes (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbasedataid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_sec_user_u (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusername VARCHAR(50) DEFAULT ' ' NOT NULL,
    fisforbidden CHAR(1) DEFAULT '0' NOT NULL
);
CREATE INDEX IDX_T_SEC_User_U_UserName ON t_sec_user_u (fusername);
-- Snapshots of users' positions, one row per change (UserHistoryUtils).
CREATE TABLE t_sec_userhistory (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT NOT NULL,
    fchangetime TIMESTAMP NOT NULL,
    fcontent VARCHAR(4000) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_usertype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fisvisible CHAR(1) DEFAULT '1' NOT NULL,
    fcategory VARCHAR(10) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_usertype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_contacttype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_sec_contacttype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_userchange (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fphone VARCHAR(50) DEFAULT ' ' NOT NULL,
    ftype VARCHAR(10) DEFAULT ' ' NOT NULL,
    fchangetime TIMESTAMP
);
-- Business partners and their users.
CREATE TABLE t_bd_bizpartner (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    ftype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
CREATE TABLE t_bd_bizpartner_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_bizpartneruser (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fbizpartnerid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fisadmin CHAR(1) DEFAULT '0' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fusertype VARCHAR(255) DEFAULT ' ' NOT NULL,
    fbizpartnertype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fstatus CHAR(1) DEFAULT 'A' NOT NULL,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
-- Open API services (org_author_filter: check the caller's function permission).
CREATE TABLE t_open_apiservice (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    forgauthorfilter CHAR(1) DEFAULT '0' NOT NULL
);
-- Code rules: the number of a new object is fprefix and the next serial, fseriallength digits.
CREATE TABLE t_cr_coderule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fbizobjectid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fprefix VARCHAR(50) DEFAULT ' ' NOT NULL,
    fseriallength INT DEFAULT 4 NOT NULL,
    fcurrentserial BIGINT DEFAULT 0 NOT NULL
);
-- Organisations (bos_org and bos_adminorg), their patterns, and their place in each view's tree.
CREATE TABLE t_org_org (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    forgpatternid BIGINT DEFAULT 0 NOT NULL,
    fisadministrative CHAR(1) DEFAULT '1' NOT NULL,
    fmasterid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_org_org_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_org_pattern (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fpatterntype VARCHAR(10) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_org_structure (
    fid BIGINT NOT NULL PRIMARY KEY,
    fviewid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL,
    flongnumber VARCHAR(500) DEFAULT ' ' NOT NULL,
    flevel INT DEFAULT 1 NOT NULL,
    fisleaf CHAR(1) DEFAULT '1' NOT NULL,
    fisfreeze CHAR(1) DEFAULT '0' NOT NULL
);
-- Positions and the reporting relations between them.
CREATE TABLE t_org_position (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fdptid BIGINT DEFAULT 0 NOT NULL,
    fismainposition CHAR(1) DEFAULT '0' NOT NULL,
    fsuperiorpositionid BIGINT DEFAULT 0 NOT NULL,
    fremarks VARCHAR(255) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fstatus CHAR(1) DEFAULT 'C' NOT NULL,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fmodifytime TIMESTAMP
);
CREATE TABLE t_org_position_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_org_reporttype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_org_reporttype_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_org_reportrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    freporttypeid BIGINT DEFAULT 0 NOT NULL,
    fpositionid BIGINT DEFAULT 0 NOT NULL,
    fsuperiorpositionid BIGINT DEFAULT 0 NOT NULL,
    fmasterid BIGINT DEFAULT 0 NOT NULL
);
-- Entities under base-data control (BaseDataServiceHelper.checkBaseDataCtrl).
CREATE TABLE t_bd_basedatactrl (
    fentitynumber VARCHAR(100) NOT NULL PRIMARY KEY
);
