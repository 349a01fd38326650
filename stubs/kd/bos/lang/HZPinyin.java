// Stand-in for the host platform: Chinese pinyin of names, by pinyin4j; other characters are kept.
package kd.bos.lang;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HZPinyin {
    /** The first letter of each character's pinyin: "张三" gives "zs". */
    public static String getFirstSpell(String text) {
        return spell(text, true);
    }

    /** The whole pinyin: "张三" gives "zhangsan". */
    public static String getFullSpell(String text) {
        return spell(text, false);
    }

    private static String spell(String text, boolean first) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        try {
            for (char c : text.toCharArray()) {
                String[] spells = PinyinHelper.toHanyuPinyinStringArray(c, format);
                String s = spells == null || spells.length == 0 ? String.valueOf(c) : spells[0];
                sb.append(first ? s.substring(0, 1) : s);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }
}
