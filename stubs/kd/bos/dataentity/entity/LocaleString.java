// Stand-in for the host platform: a multi-language text, language id (zh_CN ...) -> text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    static String lang() {
        return RequestContext.get().getLang().toString();
    }

    @Override
    public String getLocaleValue() {
        return get(lang());
    }

    public void setLocaleValue(String value) {
        put(lang(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    /** The text in the request's language. */
    @Override
    public String toString() {
        return getLocaleValue();
    }
}
