/*
 * Three import-mode constants that carry no stored code or other data.
 */
package kd.bos.permission.enums;

public enum EnumsImportType {
    NEW, OVERRIDE, OVERRIDENEW
}
