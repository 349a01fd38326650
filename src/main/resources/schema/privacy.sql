-- Privacy statements (per form and language, published with status 'C') and users' signatures of them: the
-- current ones and the history; the languages statements are published in.
CREATE TABLE t_bas_language (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_sec_privacystatement (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ',
    fversion VARCHAR(50) DEFAULT ' ' NOT NULL,
    flocaleid BIGINT DEFAULT 0 NOT NULL,
    fformid VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcontent_tag VARCHAR(4000) DEFAULT ' ',
    fstatus CHAR(1) DEFAULT 'A' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL
);
CREATE TABLE t_sec_userprivacystmt (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fprivacystmtid BIGINT DEFAULT 0 NOT NULL,
    fisagree CHAR(1) DEFAULT '0' NOT NULL,
    fmodifytime TIMESTAMP
);
CREATE TABLE t_sec_userprivacystmthis (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0 NOT NULL,
    fprivacystmtid BIGINT DEFAULT 0 NOT NULL,
    fisagree CHAR(1) DEFAULT '0' NOT NULL,
    fmodifytime TIMESTAMP
);
