-- Encryption schemes: t_perm_encryptionscheme (fschemekey: the scheme's data-key id from the key server, RSA-encrypted).
CREATE TABLE t_perm_encryptionscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) DEFAULT ' ' NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL,
    falgorithm VARCHAR(50) DEFAULT ' ' NOT NULL,
    flength VARCHAR(10) DEFAULT '0' NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fissystem CHAR(1) DEFAULT '0' NOT NULL,
    fschemekey VARCHAR(1000) DEFAULT ' ' NOT NULL
);
