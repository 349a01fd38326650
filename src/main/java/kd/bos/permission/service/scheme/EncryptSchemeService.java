/*
 * Encrypts or decrypts business data with a work key derived per encryption scheme. Each entry
 * point looks up the scheme through SchemeUtil and turns an unknown scheme into an error result.
 * It then passes getWorkKey's key, the scheme's algorithm and its length to
 * SchemeUtil.dataProcessing. getWorkKey fetches and stores a scheme key the first time a scheme
 * lacks one, so later calls reuse it.
 */
package kd.bos.permission.service.scheme;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;

/** Encrypts and decrypts business data with the work key of an encryption scheme (registered as "EncryptSchemeService"). */
public class EncryptSchemeService {
    private static final Log LOG = LogFactory.getLog(EncryptSchemeService.class);

    /**
     * Resource project of the messages loaded through ResManager.
     */
    private static final String KEY_SYSTEM_TYPE = "bos-mservice-permission";

    public JSONObject encrypt(long schemeId, String bizData) {
        return dataProcessing(schemeId, bizData, true);
    }

    public JSONObject decrypt(long schemeId, String bizData) {
        return dataProcessing(schemeId, bizData, false);
    }

    /** Encrypts or decrypts in place the values of each list, keyed by the id of its scheme; the result holds the same map. */
    public SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean isEncrypt) {
        SchemeDataProcessingResult result = new SchemeDataProcessingResult();
        try {
            for (Map.Entry<String, List<PrivacyDataModel>> entry : bizData.entrySet()) {
                // Each key must parse as a scheme id; a non-numeric key throws and ends in the
                // catch below as an error.
                EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(Long.parseLong(entry.getKey()));
                if (scheme == null) {
                    // An unknown scheme stops the loop, and the lists of earlier entries are left
                    // already processed.
                    SchemeUtil.error(result, ResManager.loadKDString("未找到对应的加密方案：%s", "EncryptSchemeService_0", KEY_SYSTEM_TYPE, entry.getKey()));
                    return result;
                }
                SchemeUtil.dataProcessing(getWorkKey(scheme), scheme.getAlgorithm(), scheme.getLength(), entry.getValue(), isEncrypt);
            }
            SchemeUtil.success(result, isEncrypt ? ResManager.loadKDString("加密成功", "EncryptSchemeService_1", KEY_SYSTEM_TYPE)
                    : ResManager.loadKDString("解密成功", "EncryptSchemeService_2", KEY_SYSTEM_TYPE), bizData);
        } catch (Exception ex) {
            // Any failure, including one from key retrieval or processing, is logged and turned
            // into an error result rather than thrown.
            LOG.warn("EncryptSchemeService.dataProcessing error", ex);
            SchemeUtil.error(result, ex.getMessage());
        }
        return result;
    }

    private JSONObject dataProcessing(long schemeId, String bizData, boolean isEncrypt) {
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(schemeId);
        if (scheme == null) {
            JSONObject result = new JSONObject();
            SchemeUtil.error(result, ResManager.loadKDString("未找到对应的加密方案：%s", "EncryptSchemeService_0", KEY_SYSTEM_TYPE, schemeId));
            return result;
        }
        // The single-string form returns SchemeUtil's result as it is; only an unknown scheme is
        // answered here.
        return SchemeUtil.dataProcessing(getWorkKey(scheme), scheme.getAlgorithm(), scheme.getLength(), bizData, isEncrypt);
    }

    /** The scheme's work key; a scheme without a key first gets one from the key server. Blank on failure (logged). */
    private static String getWorkKey(EncryptionScheme scheme) {
        // The public key is fetched on each call, whether or not the scheme already has a key.
        String publicKey = SchemeUtil.getPublicKey();
        String schemeKey = scheme.getSchemeKey();
        if (StringUtils.isBlank(schemeKey)) {
            JSONObject info = SchemeUtil.getSchemeKey(scheme, publicKey);
            if (!info.getBooleanValue("success")) {
                LOG.warn("EncryptSchemeService: no key for the scheme {}: {}", scheme.getNumber(), info.getString("description"));
                return "";
            }
            schemeKey = info.getString("data");
            // The new key is stored both in the database and in the scheme cache, so the next call
            // for this scheme skips the key request.
            SchemeUtil.updateSchemeKey(scheme.getPkId(), schemeKey);
            SchemeUtil.updateSchemeCache(String.valueOf(scheme.getPkId()), scheme.getNumber(), schemeKey);
        }
        return SchemeUtil.getWorkKey(scheme.getPkId(), publicKey, schemeKey);
    }
}
