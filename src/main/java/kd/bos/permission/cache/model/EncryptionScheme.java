/*
 * Holds one encryption scheme's settings as a serializable value object: its identity (id, number,
 * name), cipher parameters (algorithm, length, scheme key) and key-source details. It has plain
 * accessors and no logic of its own.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/** An encryption scheme (t_perm_encryptionscheme); source "0" asks the key server for a plain data key, any other value for a trusted one. */
public class EncryptionScheme implements Serializable {
    /**
     * A primitive long, so it reads 0 until it is set.
     */
    private long pkId;
    private String number;
    private String name;
    private String algorithm;
    /**
     * Key length; as a primitive int it reads 0 until it is set.
     */
    private int length;
    private String schemeKey;
    /**
     * This field and trustDataKey have only getters, so this class itself offers no way to assign
     * them.
     */
    private String source;
    private String trustDataKey;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getSchemeKey() {
        return schemeKey;
    }

    public void setSchemeKey(String schemeKey) {
        this.schemeKey = schemeKey;
    }

    public String getSource() {
        return source;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }
}
