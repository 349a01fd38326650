// Replacement of an outside server: the key management server (setting mc.server.url), over HTTP on a loopback port of this machine.
package kd.bos.mc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.zk.ZKFactory;

/**
 * Keeps an RSA key pair per tenant and data center (dcId) and one random data key per encryption
 * scheme. Ids and keys it hands out are encrypted with the private key, so only the holder of the
 * public key reads them. Deploying writes the data center's data keys, each encrypted with the
 * private key, into kms.properties of the configuration store node of the cluster (a JSON object of
 * data-key id -> key); a new data key is deployed at once.
 */
public final class KeyManagementServer implements AutoCloseable {
    private static final String OK = "100";
    private final HttpServer http;
    private final String kmsNode;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, KeyPair> pairs = new HashMap<>();
    private final Map<String, Map<String, String>> schemeKeyIds = new HashMap<>();
    private final Map<String, Map<String, String>> dataKeys = new HashMap<>();

    private KeyManagementServer(String configUrl, String clusterName) throws IOException {
        kmsNode = ZKFactory.getZkRootPath(configUrl) + clusterName + "/config/common/prop";
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port that deploys into the store at configUrl for the cluster. */
    public static KeyManagementServer start(String configUrl, String clusterName) throws IOException {
        return new KeyManagementServer(configUrl, clusterName);
    }

    /** The base URL, the value for the setting mc.server.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            if ("/api/upgradeLogin.do".equals(path)) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply = reply(true, OK, "", new JSONObject(Map.of("access_token", token)));
            } else if (!tokens.contains(ex.getRequestHeaders().getFirst("access_token"))) {
                reply = reply(false, "401", "invalid access token", null);
            } else {
                reply = answer(path, body);
            }
        } catch (Exception e) {
            reply = reply(false, "500", String.valueOf(e.getMessage()), null);
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject body) throws GeneralSecurityException {
        String dc = body.getString("tenantId") + "/" + body.getString("dcId");
        switch (path) {
            case "/kapi/app/mc/generatePublicKey": {
                KeyPair pair = pairs.get(dc);
                if (pair == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048, random);
                    pair = generator.generateKeyPair();
                    pairs.put(dc, pair);
                }
                String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
                return reply(true, OK, "", new JSONObject(Map.of("publicKey", publicKey)));
            }
            case "/kapi/app/mc/generateDataKey": {
                KeyPair pair = pairs.get(dc);
                if (pair == null) {
                    return reply(false, "404", "no public key has been generated for " + dc, null);
                }
                String schemeId = RSAEncrypterUtil.decrypt(body.getString("schemaId"), pair.getPrivate());
                Map<String, String> ids = schemeKeyIds.computeIfAbsent(dc, k -> new HashMap<>());
                String keyId = ids.get(schemeId);
                if (keyId == null) {
                    String key;
                    if (body.getBooleanValue("isTrust")) {
                        key = body.getString("trustDataKey");
                    } else {
                        byte[] bytes = new byte[body.getIntValue("keySize") / 8];
                        random.nextBytes(bytes);
                        key = Base64.getEncoder().encodeToString(bytes);
                    }
                    keyId = UUID.randomUUID().toString().replace("-", "");
                    dataKeys.computeIfAbsent(dc, k -> new HashMap<>()).put(keyId, key);
                    ids.put(schemeId, keyId);
                    deploy(dc);
                }
                return reply(true, OK, "", new JSONObject(Map.of("dataKeyId", RSAEncrypterUtil.encrypt(keyId, pair.getPrivate()))));
            }
            case "/kapi/v2/mc/webClient/deployDataKey":
                return reply(true, OK, "", new JSONObject(Map.of("deployed", deploy(dc))));
            default:
                return reply(false, "404", "unknown path " + path, null);
        }
    }

    /** Writes the data center's data keys into kms.properties; the number of keys written. */
    private int deploy(String dc) throws GeneralSecurityException {
        Configuration node = ConfigurationFactory.getConfigurationByPath(kmsNode);
        String text = node.getProperty("kms.properties");
        JSONObject table = text == null ? new JSONObject() : JSON.parseObject(text.substring(text.indexOf('{')));
        Map<String, String> keys = dataKeys.getOrDefault(dc, Map.of());
        for (Map.Entry<String, String> e : keys.entrySet()) {
            table.put(e.getKey(), RSAEncrypterUtil.encrypt(e.getValue(), pairs.get(dc).getPrivate()));
        }
        node.setProperty("kms.properties", table.toJSONString());
        return keys.size();
    }

    private static JSONObject reply(boolean success, String code, String description, JSONObject data) {
        JSONObject reply = new JSONObject();
        reply.put("success", success);
        reply.put("errorcode", code);
        reply.put("description", description);
        reply.put("data", data);
        return reply;
    }
}
