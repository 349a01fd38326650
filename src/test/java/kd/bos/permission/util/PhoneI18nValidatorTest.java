/*
 * Checks the phone validator on single numbers and in a batch: parse and validation errors, the
 * displayed '+code-number' form, and the stored form without the leading plus.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PhoneI18nValidatorTest {
    @Test
    void checksFormatsAndStoresNumbers() {
        // A bare mobile number gets +86 for display, while the stored value stays as typed.
        PhoneI18nValidator cn = new PhoneI18nValidator("13800138000", false);
        assertNull(cn.getErrorMsg());
        assertEquals("+86-13800138000", cn.getFormattedPhone());
        assertEquals("13800138000", cn.getStore());
        assertEquals("138-0013-8000", new PhoneI18nValidator("+86-138-0013-8000", false).getStore(), "grouped digits are all kept");

        // A doubled plus is accepted. The display keeps one '+', and the store drops it but keeps
        // the country code and the hyphen.
        PhoneI18nValidator uk = new PhoneI18nValidator("++44-7400123456", false);
        assertNull(uk.getErrorMsg());
        assertEquals("+44-7400123456", uk.getFormattedPhone());
        assertEquals("44-7400123456", uk.getStore());

        assertEquals("The string supplied did not seem to be a phone number.", new PhoneI18nValidator("abc", false).getErrorMsg());
        // This number parses but fails validation, and the message quotes it with the +86 prefix
        // added.
        assertTrue(new PhoneI18nValidator("12345", false).getErrorMsg().contains("+86-12345"));
        // A blank value gives the required-field message when the flag is false; with the flag
        // true, an empty string passes.
        assertEquals("“手机”不能为空。", new PhoneI18nValidator(" ", false).getErrorMsg());
        assertNull(new PhoneI18nValidator("", true).getErrorMsg());

        // batchCheck keys each result by its input string, and a valid number maps to null.
        Map<String, String> batch = new PhoneI18nValidator(Arrays.asList("+86-13800138000", "+86-12345")).batchCheck();
        assertEquals(2, batch.size());
        assertNull(batch.get("+86-13800138000"));
        assertTrue(batch.get("+86-12345").contains("+86"));
    }
}
