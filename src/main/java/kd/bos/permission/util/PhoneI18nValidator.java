/*
 * Validates mobile phone numbers through the i18n telephone service, either one number as a
 * validator or a whole list in batch. In single use, prepare normalizes the checked value into the
 * formatted and stored fields, and check then verifies that formatted number and throws its error,
 * so prepare must run first. The list constructor turns validator checking off and only feeds
 * batchCheck.
 */
package kd.bos.permission.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.api.model.TelephoneVerifyResult;
import kd.bos.i18n.mservice.I18nServiceHelper;

/**
 * 国际化验证手机号
 */
public class PhoneI18nValidator extends BaseDataValidator {
    private String format;
    private String store;
    private List<String> phoneList;

    public PhoneI18nValidator(String checkObj, boolean blankAble) {
        this(checkObj, blankAble, true);
    }

    public PhoneI18nValidator(String checkObj, boolean blankAble, boolean doCheck) {
        super(
                checkObj,
                ResManager.loadKDString("“手机”", "PhoneI18nValidator_0", "bos-mservice-permission"),
                blankAble,
                doCheck);
    }

    public PhoneI18nValidator(List<String> phoneList) {
        // 不作为校验工具类Validator使用，此参数无用
        super("", "", true, false);
        this.phoneList = phoneList;
    }

    @Override
    public void prepare() {
        // The returned store value is dropped; callers read the format and store fields instead.
        formatPhone(checkObj);
    }

    // 格式化手机号码
    private String formatPhone(String phone) {

        // Every plus sign is removed and one is put back in front. For example, "44-2071234567"
        // becomes "+44-2071234567", and "13800000000" becomes "+86-13800000000".
        if (phone.startsWith("+")) {
            phone = phone.replace("+", "");
            phone = "+" + phone;
        } else if (phone.contains("-")) {
            phone = "+" + phone;
        } else {
            //默认中国
            phone = "+86-" + phone;
        }
        format = phone;
        // 存储的手机号码
        if (phone.startsWith("+86-")) {
            store = phone.split("-", 2)[1];
        } else {
            store = phone.substring(1);
        }
        return store;
    }

    public String getFormattedPhone() {
        return format;
    }

    @Override
    public void check() {
        // This replaces any list that was given to the constructor.
        phoneList = Collections.singletonList(format);
        Map<String, String> resultMap = this.batchCheck();
        for (Map.Entry<String, String> entry: resultMap.entrySet()) {
            String message = entry.getValue();
            if (StringUtils.isNotBlank(message)) {
                throw new KDBizException(message);
            }
        }
    }

    public String getStore() {
        return store;
    }

    /**
     * 批量校验手机号，返回手机号到错误信息的映射；校验通过时错误信息为空。
     */
    public Map<String, String> batchCheck() {
        // A null or empty list returns an empty map without calling the service.
        if (phoneList == null || phoneList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, String> phoneResultMap = new HashMap<>(phoneList.size());
        List<TelephoneVerifyResult> resultList = I18nServiceHelper.batchVerifyTelephoneNumber(phoneList);
        // Results are paired with inputs by index, and the loop stops at the shorter list, so
        // unmatched inputs get no entry. A duplicate number keeps the result of its last
        // occurrence.
        for (int i = 0; i < resultList.size() && phoneList.size() > i; i++) {
            TelephoneVerifyResult item = resultList.get(i);
            String error = null;
            // 语法不通过
            if (!item.isParseSuccess()) {
                error = item.getParseErrorMsg();
            }
            // 双重验证不通过
            else if (!item.isVerifySuccess()) {
                Map<String, String> result = item.getVerifyResult();
                // A failed verification with no message still gets a general error, so it is not
                // read as passed.
                String message = CollectionUtils.isEmpty(result) ? "" : result.get("message");
                if (StringUtils.isNotBlank(message)) {
                    error = message;
                } else {
                    error = ResManager.loadKDString("手机号码校验不通过。", "PhoneI18nValidator_1", "bos-mservice-permission");
                }
            }
            // 校验通过时为空
            phoneResultMap.put(phoneList.get(i), error);
        }
        return phoneResultMap;
    }
}
