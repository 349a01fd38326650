/*
 * Serializable carrier of a user's id, number and name, with equality and hashing on the id and
 * number only.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import java.util.Objects;

/** A user (bos_user). */
public class PermUser implements Serializable {
    private Long userId;
    private String userNumber;
    private String userName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermUser)) {
            return false;
        }
        PermUser that = (PermUser) o;
        // Two users differing only in userName are equal and share a hash code, so a set keeps
        // just the first of them; equals and hashCode use the same two fields, which keeps hash
        // collections consistent.
        return Objects.equals(userId, that.userId) && Objects.equals(userNumber, that.userNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, userNumber);
    }
}
