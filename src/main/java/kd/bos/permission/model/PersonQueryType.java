/*
 * Gives each query kind a fixed int code from 1 to 10 in declaration order. The enum offers no
 * lookup from a code back to a constant.
 */
package kd.bos.permission.model;

/** What a workflow participant query looks for. */
public enum PersonQueryType {
    ALL(1),
    ALL_INCLUDE_DISABLE(2),
    ALL_OF_ORG(3),
    ALL_OF_ORG_INCLUDE_SUB(4),
    MANAGER_OF_ORG(5),
    ALL_OF_EQUATIVE(6),
    ALL_OF_SUBORDINATE(7),
    ALL_OF_INDIRECT_SUBORDINATE(8),
    MANAGER_OF_SUPERIOR(9),
    MANAGER_OF_INDIRECT_SUPERIOR(10);

    private final int value;

    PersonQueryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
