/*
 * An empty interface with no members, usable only as a type tag.
 */
package kd.bos.permission.api.group;

public interface PermLog {
}
