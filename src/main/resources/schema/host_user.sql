-- Host user tables: t_sec_user (the user; _l its names, t_sec_userposition its positions) and t_sec_user_u (its login name and state, one row per user).
CREATE TABLE t_sec_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fphone VARCHAR(50) DEFAULT ' ' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    feid VARCHAR(50) DEFAULT ' ' NOT NULL,
    fopenid VARCHAR(50) DEFAULT ' ' NOT NULL,
    fuid VARCHAR(50) DEFAULT ' ' NOT NULL,
    femail VARCHAR(80) DEFAULT ' ' NOT NULL,
    fusertype VARCHAR(50) DEFAULT ' ' NOT NULL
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
    fisincharge CHAR(1) DEFAULT '0' NOT NULL,
    fispartjob CHAR(1) DEFAULT '0' NOT NULL,
    fsuperiorid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_sec_user_u (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusername VARCHAR(50) DEFAULT ' ' NOT NULL,
    fisforbidden CHAR(1) DEFAULT '0' NOT NULL
);
CREATE INDEX IDX_T_SEC_User_U_UserName ON t_sec_user_u (fusername);
