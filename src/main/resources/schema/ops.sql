-- Logs: the permission log (base-data log of kind "perm", written by BDLogHelper) and the application log (ILogService).
CREATE TABLE t_perm_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ',
    fbusi_from VARCHAR(50) DEFAULT ' ',
    fbusi_type VARCHAR(100) DEFAULT ' ',
    fcloud_id VARCHAR(36) DEFAULT ' ',
    fapp_id VARCHAR(36) DEFAULT ' ',
    fform_identity VARCHAR(100) DEFAULT ' ',
    fop VARCHAR(50) DEFAULT ' ',
    fopbtn VARCHAR(100) DEFAULT ' ',
    finterface_method VARCHAR(255) DEFAULT ' ',
    fop_item_id VARCHAR(100) DEFAULT ' ',
    fop_item_number VARCHAR(255) DEFAULT ' ',
    fop_item_name VARCHAR(255) DEFAULT ' ',
    fdiff_content VARCHAR(1000000),
    fpre_data VARCHAR(1000000),
    fafter_data VARCHAR(1000000),
    foper_id BIGINT DEFAULT 0,
    foper_org_id BIGINT DEFAULT 0,
    foper_time TIMESTAMP,
    fclient_type VARCHAR(50) DEFAULT ' ',
    fclient_ip VARCHAR(50) DEFAULT ' ',
    fclient_name VARCHAR(50) DEFAULT ' '
);
CREATE TABLE t_log_app (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT DEFAULT 0,
    fbizappid VARCHAR(36) DEFAULT ' ',
    fbizobjid VARCHAR(100) DEFAULT ' ',
    forgid BIGINT DEFAULT 0,
    foptime TIMESTAMP,
    fclienttype VARCHAR(50) DEFAULT ' ',
    fclientip VARCHAR(50) DEFAULT ' ',
    fopname VARCHAR(255) DEFAULT ' ',
    fopdescription VARCHAR(2000) DEFAULT ' '
);
