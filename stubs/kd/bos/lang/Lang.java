// Stand-in for the host platform: the languages a request can carry.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US;

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
