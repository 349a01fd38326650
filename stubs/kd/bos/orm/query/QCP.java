// Stand-in for the host platform: the compare operators of a QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String in = "in";
}
