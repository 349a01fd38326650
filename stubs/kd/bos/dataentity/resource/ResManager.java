// Stand-in for the host platform: the multi-language text resources (the given text is the text).
package kd.bos.dataentity.resource;

public final class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
