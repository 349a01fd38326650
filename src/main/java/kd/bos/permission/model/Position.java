/*
 * Holds one position as a plain bean. Ids are primitive longs, so unset ones read as 0, and name
 * and remarks are ILocaleString values stored as given.
 */
package kd.bos.permission.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/** A position (bos_position) with its department and superior position. */
public class Position implements Serializable {
    private long id;
    private String number;
    private ILocaleString name;
    /**
     * Both flags read false until set.
     */
    private boolean enable;
    private boolean mainPosition;
    private ILocaleString remarks;
    /**
     * Primitive long, so a position with no department set reads as 0, not null.
     */
    private long dptId;
    /**
     * Id of the superior position; 0 when not set, since a long cannot be null.
     */
    private long superiorPositionId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isMainPosition() {
        return mainPosition;
    }

    public void setMainPosition(boolean mainPosition) {
        this.mainPosition = mainPosition;
    }

    public ILocaleString getRemarks() {
        return remarks;
    }

    public void setRemarks(ILocaleString remarks) {
        this.remarks = remarks;
    }

    public long getDptId() {
        return dptId;
    }

    public void setDptId(long dptId) {
        this.dptId = dptId;
    }

    public long getSuperiorPositionId() {
        return superiorPositionId;
    }

    public void setSuperiorPositionId(long superiorPositionId) {
        this.superiorPositionId = superiorPositionId;
    }
}
