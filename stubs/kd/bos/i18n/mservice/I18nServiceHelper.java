// Stand-in for the host platform: the i18n service; telephone numbers are checked by libphonenumber.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.i18n.api.model.TelephoneVerifyResult;

public final class I18nServiceHelper {
    /** Region of a number written without its country code. */
    private static final String DEFAULT_REGION = "CN";

    /** One result per number, in order: parse first, then whether the number is valid for its region. */
    public static List<TelephoneVerifyResult> batchVerifyTelephoneNumber(List<String> telephones) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<TelephoneVerifyResult> results = new ArrayList<>(telephones.size());
        for (String tel : telephones) {
            TelephoneVerifyResult r = new TelephoneVerifyResult();
            try {
                PhoneNumber number = util.parse(tel, DEFAULT_REGION);
                r.setParseSuccess(true);
                String region = util.getRegionCodeForNumber(number);
                Map<String, String> verify = new HashMap<>(4);
                verify.put("region", region);
                r.setVerifySuccess(util.isValidNumber(number));
                if (!r.isVerifySuccess()) {
                    verify.put("message", ResManager.loadKDString("电话号码“%1$s”对国家/地区代码+%2$s无效。",
                            "I18nServiceHelper_0", "bos-i18n", tel, number.getCountryCode()));
                }
                r.setVerifyResult(verify);
            } catch (NumberParseException e) {
                r.setParseErrorMsg(e.getMessage());
            }
            results.add(r);
        }
        return results;
    }
}
