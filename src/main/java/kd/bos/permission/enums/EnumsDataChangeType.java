/*
 * Kinds of data change; LogDimField records one for each logged row.
 */
package kd.bos.permission.enums;

public enum EnumsDataChangeType {
    ADD, DEL, UPDATE
}
