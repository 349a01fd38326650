/*
 * Drives scheme registration, signing and encryption through servers started once for the class. A
 * temporary directory becomes configUrl, a KeyManagementServer starts on it, and its URL is
 * published as mc.server.url; the server is closed after all tests. Each test gets a fresh
 * RequestContext. Signatures are checked by recomputing SHA-256 from the work key read back out of
 * the configuration store. Encryption is checked by round trips under AES and DESede, both singly
 * and in a 25-value batch.
 */
package kd.bos.permission.util;

import static kd.bos.permission.PermFixture.ps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.instance.Instance;
import kd.bos.mc.KeyManagementServer;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.zk.ZKFactory;

/** Jobs B1-B3 through the permission service, SchemeUtil and EncryptSchemeService, on the key server and configuration store of this machine. */
class SchemeUtilTest {
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static KeyManagementServer kms;

    @BeforeAll
    static void startServers() throws Exception {
        // The order matters: configUrl must be set before the key server starts on it, and
        // mc.server.url can be set only after the server's URL is known.
        System.setProperty("configUrl", Files.createTempDirectory("kd-config").toString());
        kms = KeyManagementServer.start(System.getProperty("configUrl"), Instance.getClusterName());
        System.setProperty("mc.server.url", kms.getUrl());
    }

    @AfterAll
    static void stopServers() {
        kms.close();
    }

    @BeforeEach
    void request() {
        // The same '301' and 't-scheme' values reappear in b2's deployDataKeyByMC and
        // account-based generateSignature calls.
        RequestContext.create("301", "t-scheme", 1L, 0L);
    }

    @Test
    void b1SchemeRegistry() {
        long id = ps().addNewScheme("B1-AES", "B1 scheme", AES, "256");
        // Adding an existing number returns the existing id; the new name, algorithm and key
        // length are not applied to what id refers to.
        assertEquals(id, ps().addNewScheme("B1-AES", "other name", "DESede/CBC/PKCS5Padding", "192"));
        long signing = ps().addNewScheme("LICENCE-SIGNATURE", "signing", AES, "256");
        Map<Object, String> schemes = ps().getSchemes().stream().collect(Collectors.toMap(d -> d.getPkValue(), d -> d.getString("number")));
        assertEquals("B1-AES", schemes.get(id));
        // LICENCE-SIGNATURE is registered, but getSchemes leaves it out.
        assertFalse(schemes.containsKey(signing));
        assertTrue(ps().checkSchemeEnable(id));
        // Disabling the row directly turns checkSchemeEnable false and also drops the scheme from
        // getSchemes.
        DB.execute(DBRoute.base, "UPDATE t_perm_encryptionscheme SET fenable = '0' WHERE fid = ?", new Object[]{id});
        assertFalse(ps().checkSchemeEnable(id));
        assertFalse(ps().getSchemes().stream().anyMatch(d -> d.getPkValue().equals(id)));
        // For AES the listed key lengths are 128, 192 and 256, in that order.
        assertEquals(List.of(128, 192, 256), ps().getSupportAlgorithms().get(AES));
    }

    @Test
    void b2Signatures() throws Exception {
        long id = ps().addNewScheme("B2-SIGN", "B2 scheme", AES, "256");
        JSONObject byId = ps().generateSignature("a=1&b=2", id);
        assertTrue(byId.getBooleanValue("success"), byId.getString("description"));
        String workKey = workKeyFromStore(id);
        // The signature is the hex SHA-256 of the text followed by '&key=' and the work key.
        assertEquals(sha256("a=1&b=2&key=" + workKey), byId.getString("data"));
        // Looking the scheme up by number gives the same signature as looking it up by id.
        assertEquals(byId.getString("data"), ps().generateSignature("a=1&b=2", "B2-SIGN").getString("data"));
        assertEquals(SchemeUtil.getPublicKey(false), PermCommonUtil.getKmsPublicKey());
        // This is a HashMap because Map.of refuses null values, and the 'none' group needs one.
        Map<String, String> groups = new HashMap<>();
        groups.put("phone", "13800138000");
        groups.put("none", null);
        JSONObject map = ps().generateSignature(groups, "B2-SIGN").getJSONObject("data");
        // Each group is signed as 'group=<name>&value=<value>&key=<work key>', so phone gives
        // sha256("group=phone&value=13800138000&key=" + workKey). A null value gives an empty
        // string, not a signature.
        assertEquals(sha256("group=phone&value=13800138000&key=" + workKey), map.getString("phone"));
        assertEquals("", map.getString("none"));
        assertEquals(map, ps().generateSignature(groups, id).getJSONObject("data"));
        // An unknown scheme number reports success false.
        assertFalse(ps().generateSignature("x", "NO-SUCH-SCHEME").getBooleanValue("success"));

        ps().addNewScheme("LICENCE-SIGNATURE", "signing", AES, "256");
        String expected = ps().generateSignature("lic", "LICENCE-SIGNATURE").getString("data");
        List<String> warnings = new ArrayList<>();
        // The handler collects every message logged under SchemeUtil's logger, so the empty list
        // below shows that deployDataKeyByMC logged nothing.
        Logger.getLogger(SchemeUtil.class.getName()).addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord r) {
                warnings.add(r.getMessage());
            }
        });
        SchemeUtil.deployDataKeyByMC("t-scheme", 301L);
        assertEquals(List.of(), warnings);
        // After the deploy, signing with 't-scheme' and '301' in place of a scheme gives the same
        // data as the LICENCE-SIGNATURE scheme, for text and for maps.
        assertEquals(expected, ps().generateSignature("lic", "t-scheme", "301").getString("data"));
        assertEquals(ps().generateSignature(Map.of("g", "v"), "LICENCE-SIGNATURE"), ps().generateSignature(Map.of("g", "v"), "t-scheme", "301"));
    }

    @Test
    void b3EncryptDecrypt() {
        long aes = ps().addNewScheme("B3-AES", "B3 AES", AES, "128");
        long des = ps().addNewScheme("B3-DES", "B3 DESede", "DESede/CBC/PKCS5Padding", "192");
        // The service is fetched by name so that decrypt and dataProcessing can be called on it
        // directly.
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        JSONObject enc = ps().encryptData(aes, "13800138000");
        assertTrue(enc.getBooleanValue("success"), enc.getString("description"));
        assertNotEquals("13800138000", enc.getString("data"));
        assertEquals("13800138000", ps().decryptData(aes, enc.getString("data")).getString("data"));
        // Ciphertext made under the AES scheme does not come back as the plain text when decrypted
        // under the DESede scheme.
        assertNotEquals("13800138000", service.decrypt(des, enc.getString("data")).getString("data"));

        Map<String, List<PrivacyDataModel>> batch = new HashMap<>();
        for (long id : new long[]{aes, des}) {
            List<PrivacyDataModel> list = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                // Each value is '<scheme id>-<i>', so it can be traced after the round trip, e.g.
                // des + "-0" for the first DESede value.
                list.add(new PrivacyDataModel(id + "-" + i));
            }
            batch.put(String.valueOf(id), list);
        }
        SchemeDataProcessingResult result = ps().encryptData(batch);
        assertTrue(result.isSuccess(), result.getDescription());
        String cipherText = result.getData().get(String.valueOf(des)).get(0).getValue();
        // One DESede ciphertext from the batch result decrypts singly back to its '<id>-0' text.
        assertEquals(des + "-0", service.decrypt(des, cipherText).getString("data"));
        assertTrue(ps().decryptData(batch).isSuccess());
        // After decryptData(batch), every one of the 50 models holds its original '<id>-<i>' text
        // again.
        for (Map.Entry<String, List<PrivacyDataModel>> e : batch.entrySet()) {
            for (int i = 0; i < 25; i++) {
                assertEquals(e.getKey() + "-" + i, e.getValue().get(i).getValue());
            }
        }
        // dataProcessing with scheme key "1" and the true flag reports no success.
        assertFalse(service.dataProcessing(Map.of("1", List.of(new PrivacyDataModel("x"))), true).isSuccess());
    }

    /** The scheme's work key as the key server deployed it into the configuration store. */
    private static String workKeyFromStore(long id) throws Exception {
        // Two RSA decryptions with the key server's public key: fschemekey gives a key id, and
        // that id then picks the encrypted work key out of the kms.properties JSON under the
        // cluster's config/common/prop path.
        PublicKey publicKey = RSAEncrypterUtil.getPublicKey(SchemeUtil.getPublicKey(false));
        String schemeKey = DB.query(DBRoute.base, "SELECT fschemekey FROM t_perm_encryptionscheme WHERE fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null);
        String kmsTable = ConfigurationFactory.getConfigurationByPath(ZKFactory.getZkRootPath(System.getProperty("configUrl"))
                + Instance.getClusterName() + "/config/common/prop").getProperty("kms.properties");
        String keyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
        return RSAEncrypterUtil.decrypt(JSON.parseObject(kmsTable).getString(keyId), publicKey);
    }

    private static String sha256(String text) throws Exception {
        // Produces lower-case hex of the UTF-8 bytes, the form that the signature data is compared
        // in.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
