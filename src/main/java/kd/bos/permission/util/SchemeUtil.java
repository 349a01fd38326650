/*
 * Manages encryption schemes kept in T_PERM_ENCRYPTIONSCHEME and uses them to encrypt, decrypt and
 * sign business data. Scheme rows, the public key, the JSON work key table and resolved work keys
 * are held in local memory caches separated per data center. A scheme's schemeKey is fetched from
 * the mc service when blank and written back; RSA-decrypting it with the public key gives a work
 * key id. That id is looked up in a JSON table read from the kms.key system property or the
 * cluster's configuration, and the decrypted entry is the work key used for SHA-256 signing. Most
 * steps report through a JSONObject with success, description and data keys.
 */
package kd.bos.permission.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.PublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.crypto.AlgorithmDesc;
import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.task.scheme.DataProcessingTask;
import kd.bos.permission.task.scheme.TaskContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.session.SHAUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/**
 * 加密方案工具类
 *
 */
public class SchemeUtil {
    /**
     * Finds a perm_encryptionscheme record through the cache-backed loader, filtered by id and
     * enable = "1". A missing scheme and a disabled scheme both give false.
     */
    public static boolean checkSchemeEnable(long schemeId) {
        QFilter filter = new QFilter("id", "=", schemeId);
        filter.and("enable", "=", "1");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("perm_encryptionscheme", "id", filter.toArray());
        return null == scheme ? false : true;
    }

    /**
     * Works as a lookup-or-create by number. If a row with this FNUMBER already exists, its FID is
     * returned and the given algorithm, length and name are ignored. Otherwise a new row is
     * inserted and its generated id is returned.
     */
    public static long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        // The handler reads only the first matching row and yields 0 when there is none; the
        // caller treats 0 as "not found".
        long schemeId = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, (rh) -> {
            long id = 0;
            if (rh.next()) {
                id = rh.getLong("FID");
            }
            return id;
        });
        if (schemeId != 0) {
            return schemeId;
        }
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);
        // The id is generated before the insert so the same value can be returned to the caller
        // without reading the row back.
        schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add(algorithm);
        params.add(length);
        params.add(schemeNumber);
        params.add(schemeName);
        // FENABLE "1" matches the enable = "1" filter used by checkSchemeEnable and getSchemes, so
        // a new scheme is visible to both at once.
        params.add("1");
        // The creator id is the fixed value 1, and FISSYSTEM is set to "1" two lines below.
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");
        DB.execute(DBRoute.base, sql, params.toArray());
        return schemeId;
    }

    private static final Log LOG = LogFactory.getLog(SchemeUtil.class);

    /**
     * Serves both as the pool's first thread count and as the number of slices the list form of
     * dataProcessing cuts its input into. getThreadSize also multiplies it by 500.
     */
    private static final int DEF_THREAD_COUNT = 10;

    private static final int MAX_THREAD_COUNT = 1000;

    /**
     * A single pool shared by every bulk dataProcessing call in the process, created with 10 and
     * 1000 as its thread counts.
     */
    private static ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService(
            "EncryptionSchemeDataProcessingPool", DEF_THREAD_COUNT, MAX_THREAD_COUNT);

    /**
     * Each of these four names is a cache type prefix for getLocalMemoryCache. kms_key and
     * public_key are also the entry keys inside their caches, and work_key is joined with a scheme
     * id to form entry keys.
     */
    private static final String CACHE_KMS_KEY = "kms_key";

    private static final String CACHE_PUBLIC_KEY = "public_key";

    private static final String CACHE_WORK_KEY = "work_key";

    private static final String CACHE_ENCRYPTION_SCHEME = "encryptionScheme";

    /**
     * A mc response counts as success in postMc only when its success flag is true and its
     * errorcode equals this value.
     */
    private static final String CODE_SUCCESS = "100";

    /**
     * Resource group passed to every ResManager.loadKDString call in this class.
     */
    private static final String KEY_SYSTEM_TYPE = "bos-mservice-permission";

    /***
     * 返回异常时JSONObject的封装方法
     *
     * @param result
     * @param message
     * @return void
     */
    public static void error(JSONObject result, String message) {
        // data is set to an empty string rather than null, so callers that read data from an error
        // result get "".
        result.put("success", false);
        result.put("description", message);
        result.put("data", "");
    }

    /***
     * 成功返回时JSONObject的封装方法
     *
     * @param result
     * @param message
     * @param data
     * @return void
     */
    public static void success(JSONObject result, String message, Object data) {
        result.put("success", true);
        result.put("description", message);
        result.put("data", data);
    }

    /**
     * Unlike the JSONObject form, the failure data here is null.
     */
    public static void error(SchemeDataProcessingResult result, String message) {
        result.setSuccess(false);
        result.setDescription(message);
        result.setData(null);
    }

    public static void success(SchemeDataProcessingResult result, String message, Map<String, List<PrivacyDataModel>> data) {
        result.setSuccess(true);
        result.setDescription(message);
        result.setData(data);
    }

    /***
     * 获取所有可用加密方案
     *
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> getSchemes() {
        // The LICENCE-SIGNATURE scheme is left out of the list; getCorrectSchemeKey reads that row
        // directly instead.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("number", "!=", "LICENCE-SIGNATURE");
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("perm_encryptionscheme", "id, number, name", filter.toArray());
        // The list is built from the values of the cached map, so its order follows that map's
        // iteration order.
        return new ArrayList<>(data.values());
    }

    /***
     * 获取所有加密/解密算法所支持的长度
     *
     * @return java.util.Map<java.lang.String,java.util.List<java.lang.Integer>>
     */
    public static Map<String, List<Integer>> getSupportAlgorithms() {
        // Keys are transformation strings. If two algorithms report the same transformation, the
        // later one in getAllAlgorithm's order replaces the earlier entry.
        Map<String, List<Integer>> supports = new HashMap<>(0);
        List<AlgorithmDesc> algorithms = MultiEncrypters.getAllAlgorithm();
        for (AlgorithmDesc algorithm : algorithms) {
            String transformation = algorithm.getTransformation();
            supports.put(transformation, algorithm.getSupport());
        }
        return supports;
    }

    /***
     * 根据方案id获取加密方案数据封装对象
     *
     * @param schemeId
     * @return kd.bos.permission.cache.model.EncryptionScheme
     */
    public static EncryptionScheme getEncryptionScheme(long schemeId) {
        // The cache holds the scheme under the decimal id string. A missing row returns null and
        // is not cached, so each later lookup of that id queries the table again.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        String strSchemeId = String.valueOf(schemeId);
        if (cache.contains(strSchemeId)) {
            return (EncryptionScheme) cache.get(strSchemeId);
        }
        String sql = " select fid, fnumber, fname, falgorithm, flength, fschemekey from t_perm_encryptionscheme where fid = ? ";
        try (DataSet data = DB.queryDataSet("getEncryptionSchemeById", DBRoute.base, sql, new Object[]{schemeId})) {
            if (data == null || data.isEmpty()) {
                return null;
            }
            // Only the first row is read; fid is the primary key, so at most one row is expected.
            Row row = data.next();
            EncryptionScheme scheme = new EncryptionScheme();
            scheme.setPkId(row.getLong("fid"));
            scheme.setNumber(row.getString("fnumber"));
            scheme.setName(row.getString("fname"));
            scheme.setAlgorithm(row.getString("falgorithm"));
            // flength is stored as text. A null or non-numeric value makes parseInt throw, and the
            // scheme is then neither returned nor cached.
            scheme.setLength(Integer.parseInt(row.getString("flength")));
            scheme.setSchemeKey(row.getString("fschemekey"));
            // The scheme is cached only under its id. The number-keyed overload caches its own
            // copy under the number, so updateSchemeCache must evict both keys.
            cache.put(strSchemeId, scheme);
            return scheme;
        }
    }

    /***
     * 根据方案编码获取加密方案数据封装对象
     *
     * @param schemeNumber
     * @return kd.bos.permission.cache.model.EncryptionScheme
     */
    public static EncryptionScheme getEncryptionScheme(String schemeNumber) {
        // Shares the cache used by the id lookup, but entries here are keyed by the scheme number.
        // A miss returns null without caching.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        if (cache.contains(schemeNumber)) {
            return (EncryptionScheme) cache.get(schemeNumber);
        }
        String sql = " select fid, fnumber, fname, falgorithm, flength, fschemekey from t_perm_encryptionscheme where fnumber = ?";
        try (DataSet data = DB.queryDataSet("getEncryptionSchemeByNumber", DBRoute.base, sql, new Object[]{schemeNumber})) {
            if (data == null || data.isEmpty()) {
                return null;
            }
            Row row = data.next();
            EncryptionScheme scheme = new EncryptionScheme();
            scheme.setPkId(row.getLong("fid"));
            scheme.setNumber(row.getString("fnumber"));
            scheme.setName(row.getString("fname"));
            scheme.setAlgorithm(row.getString("falgorithm"));
            scheme.setLength(Integer.parseInt(row.getString("flength")));
            scheme.setSchemeKey(row.getString("fschemekey"));
            cache.put(schemeNumber, scheme);
            return scheme;
        }
    }

    /***
     * 更新加密方案的缓存
     *
     * @param schemeId
     * @param schemeNumber
     * @param schemeKey 	void
     */
    public static void updateSchemeCache(String schemeId, String schemeNumber, String schemeKey) {
        // Evicts both the id and the number entries so the next getEncryptionScheme call, by
        // either key, reloads the row with the current fschemekey. The schemeKey argument is not
        // read.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        cache.remove(schemeId);
        cache.remove(schemeNumber);
    }

    /***
     * 更新公钥缓存
     *
     * 	void
     */
    public static void resetPublicKeyCache() {
        // After eviction, the next getPublicKey call reads the key again from the database or from
        // mc.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_PUBLIC_KEY);
        cache.remove(CACHE_PUBLIC_KEY);
    }

    /***
     * 根据算法、长度、工作密钥、业务数据的明文/密文进行加密/解密操作
     *
     * @param workKey
     * @param algorithm
     * @param length
     * @param bizData
     * @param isEncrypt
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject dataProcessing(String workKey, String algorithm, int length, String bizData, boolean isEncrypt) {
        // Every failure is returned inside the result instead of thrown. A blank work key ends the
        // call before any cipher work. For example, with isEncrypt true, data holds the ciphertext
        // of bizData produced by the given algorithm and length.
        JSONObject result = new JSONObject();
        try {
            if (StringUtils.isBlank(workKey)) {
                error(result, ResManager.loadKDString("工作密钥获取失败，请检查日志。", "SchemeUtil_0", KEY_SYSTEM_TYPE, new Object[0]));
                return result;
            }
            String data;
            String message;
            if (isEncrypt) {
                data = MultiEncrypters.encrypt(algorithm, workKey, length, bizData);
                message = ResManager.loadKDString("加密成功", "SchemeUtil_1", KEY_SYSTEM_TYPE, new Object[0]);
            } else {
                data = MultiEncrypters.decrypt(algorithm, workKey, length, bizData);
                message = ResManager.loadKDString("解密成功", "SchemeUtil_2", KEY_SYSTEM_TYPE, new Object[0]);
            }
            success(result, message, data);
        } catch (Exception ex) {
            // The log title follows the direction; the result description is the exception's own
            // message.
            String title = isEncrypt ? "Encrypt error" : "Decrypt error";
            SchemeUtil.LOG.warn(title, ex);
            error(result, ex.getMessage());
        }
        return result;
    }

    /***
     * 根据算法、长度、工作密钥对业务数据列表进行多线程加密/解密操作
     *
     * @param workKey
     * @param algorithm
     * @param length
     * @param bizData
     * @param isEncrypt
     */
    public static void dataProcessing(String workKey, String algorithm, int length, List<PrivacyDataModel> bizData, boolean isEncrypt) {
        // A blank work key throws here, before any task starts. Unlike the String form, this form
        // reports failure by throwing and returns nothing.
        if (StringUtils.isBlank(workKey)) {
			throw new RuntimeException(ResManager.loadKDString("工作密钥获取失败，请检查日志。", "SchemeUtil_0",
					KEY_SYSTEM_TYPE, new Object[0]));
        }
		String tag = isEncrypt ? ResManager.loadKDString("加密", "SchemeUtil_3", KEY_SYSTEM_TYPE, new Object[0])
				: ResManager.loadKDString("解密", "SchemeUtil_4", KEY_SYSTEM_TYPE, new Object[0]);
        TaskContext context = new TaskContext(algorithm, workKey, length, isEncrypt);
        int dataCount = bizData.size();
        int threadCount = DEF_THREAD_COUNT;
        // Slice size is dataCount / 10 + 1. The +1 makes ten slices always cover the whole list.
        // Example: 25 items give a size of 3, so slices run [0,3) up to [24,25), and the ninth
        // slice sets isEnd. 100 items give a size of 11 and ten slices, the last being [99,100).
        int threadSize = (dataCount / threadCount) + 1;
        // Every task receives this same wrapped list together with its own start and end bounds.
        List<PrivacyDataModel> data = Collections.synchronizedList(bizData);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        boolean isEnd = false;
        for (int i = 0; i < threadCount && !isEnd; i++) {
            int start = threadSize * i;
            int end = threadSize * (i + 1);
            // The last slice is clipped to dataCount and stops the loop. With an empty list, the
            // first slice becomes [0,0), so one task still runs.
            if (end == 0 || end >= dataCount) {
                end = dataCount;
                isEnd = true;
            }
            DataProcessingTask task = new DataProcessingTask(context, data, start, end);
            // Each task gets a cipher object from its own getCipher call rather than one instance
            // shared across tasks.
            task.setCipher(MultiEncrypters.getCipher(context.getAlgorithm()));
            CompletableFuture<Void> future = CompletableFuture.runAsync(task::process, EXECUTOR_SERVICE);
            futures.add(future);
        }
        // allOf completes only after every slice finishes. It completes exceptionally if any slice
        // failed.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // A failure is logged here, and join then throws an unchecked exception to the caller. The
        // caller receives no partial result from this method.
        allFutures.whenComplete((res, ex) -> {
            if (ex != null) {
                SchemeUtil.LOG.warn("EncryptionSchemeDataProcessing error", ex);
				throw new RuntimeException(
						String.format(ResManager.loadKDString("%s失败，详情请查看日志", "SchemeUtil_5",
										KEY_SYSTEM_TYPE, new Object[0]), tag));
            }
        }).join();
    }

    /***
     * 根据加密方案id对业务数据进行签名操作
     *
     * @param data
     * @param schemeId
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject generateSignature(String data, long schemeId) {
        // Lookup by id passes false, so the public key comes from the local cache or from mc, and
        // is neither read from nor saved to the database.
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(schemeId);
        return generateSignature(data, scheme, false);
    }

    /***
     * 根据业务数据和加密方案编码对业务数据进行签名操作
     *
     * @param data
     * @param schemeNumber
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject generateSignature(String data, String schemeNumber) {
        // Lookup by number passes true, so the database is consulted for the public key before mc,
        // and a key fetched from mc is saved there.
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(schemeNumber);
        return generateSignature(data, scheme, true);
    }

    /***
     * 根据业务数据、租户ID、业务数据中心id对业务数据进行签名操作
     *
     * @param data
     * @param tenantId
     * @param accountId
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject generateSignature(String data, String tenantId, String accountId) {
        // Resolves everything for the given tenant and account without the local scheme tables or
        // caches. The public key comes straight from mc and schemeKey from that account's
        // LICENCE-SIGNATURE row. The key table is read from the cluster configuration, with a
        // deployment through mc when it is empty.
        String publicK = getPublicKeyFromMC(tenantId, accountId);
        if (StringUtils.isBlank(publicK)) {
			throw new KDException(BosErrorCode.findPropertyFailed, new Object[]{ResManager.loadKDString("公钥获取失败。", "SchemeUtil_6", KEY_SYSTEM_TYPE, new Object[0])});
        }
        String schemeKey = getCorrectSchemeKey(accountId, tenantId);
        if (StringUtils.isBlank(schemeKey)) {
			throw new KDException(BosErrorCode.findPropertyFailed, new Object[]{ResManager.loadKDString("获取FSchemeKey失败。", "SchemeUtil_7", KEY_SYSTEM_TYPE, new Object[0])});
        }
        // Any failure while resolving the key or signing is logged and replaced by one generic
        // KDException, so the original cause appears only in the log.
        try {
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            // RSA-decrypting schemeKey with the public key yields the work key id used to index
            // the key table.
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            String property = getPropertyFromZk(tenantId, accountId);
            String workKey = getWorkKey(property, workKeyId, publicKey);
            JSONObject result = new JSONObject();
            generateSignature(data, result, workKey);
            return result;
        } catch (Exception ex) {
			LOG.warn(ResManager.loadKDString("工作密钥获取失败", "SchemeUtil_27", KEY_SYSTEM_TYPE, new Object[0]), ex);
			throw new KDException(BosErrorCode.findPropertyFailed, new Object[]{ResManager.loadKDString("工作密钥获取失败。", "SchemeUtil_8", KEY_SYSTEM_TYPE, new Object[0])});
        }
    }

    /***
     * 根据加密方案id对业务数据进行签名操作
     *
     * @param data
     * @param schemeId
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject generateSignature(Map<String, String> data, long schemeId) {
        // Same as the String form: lookup by id, with no database use for the public key.
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(schemeId);
        return generateSignature(data, scheme, false);
    }

    /***
     * 根据业务数据和加密方案编码对业务数据进行签名操作
     *
     * @param data
     * @param schemeNumber
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        // Same as the String form: lookup by number, with the database consulted for the public
        // key.
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(schemeNumber);
        return generateSignature(data, scheme, true);
    }

    /***
     * 根据业务数据、租户ID、业务数据中心id对业务数据进行签名操作
     *
     * @param data
     * @param tenantId
     * @param accountId
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
        // The map form of the tenant-and-account signature. It follows the same steps, but each
        // map value is signed separately.
        String publicK = getPublicKeyFromMC(tenantId, accountId);
        if (StringUtils.isBlank(publicK)) {
			throw new KDException(BosErrorCode.findPropertyFailed, new Object[]{ResManager.loadKDString("公钥获取失败。", "SchemeUtil_6", KEY_SYSTEM_TYPE, new Object[0])});
        }
        String schemeKey = getCorrectSchemeKey(accountId, tenantId);
        if (StringUtils.isBlank(schemeKey)) {
			throw new KDException(BosErrorCode.findPropertyFailed, new Object[]{ResManager.loadKDString("获取FSchemeKey失败。", "SchemeUtil_7", KEY_SYSTEM_TYPE, new Object[0])});
        }
        try {
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            String property = getPropertyFromZk(tenantId, accountId);
            String workKey = getWorkKey(property, workKeyId, publicKey);
            JSONObject result = new JSONObject();
            generateSignature(data, result, workKey);
            return result;
        } catch (Exception ex) {
			LOG.warn(ResManager.loadKDString("工作密钥获取失败", "SchemeUtil_27", KEY_SYSTEM_TYPE, new Object[0]), ex);
			throw new KDException(BosErrorCode.findPropertyFailed, new Object[]{ResManager.loadKDString("工作密钥获取失败。", "SchemeUtil_8", KEY_SYSTEM_TYPE, new Object[0])});
        }
    }

    /***
     * 更新加密方案的fschemeKey字段
     *
     * @param schemeId
     * @param schemeKey 	void
     */
    public static void updateSchemeKey(long schemeId, String schemeKey) {
        // TX.requiresNew runs the update in its own transaction, so it commits or rolls back apart
        // from any transaction the caller holds.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String sql = "update t_perm_encryptionscheme set fschemekey = ? where fid = ?;";
                DB.execute(DBRoute.base, sql, new Object[]{schemeKey, schemeId});
            } catch (Exception ex) {
                // The failure is rolled back and logged but not rethrown. A caller such as
                // signatureValidate cannot tell that the key was not stored and goes on with the
                // in-memory value.
                handle.markRollback();
				String msg = String.format(ResManager.loadKDString("更新加密方案【%1$s】schemeKey失败，原因：%2$s", "SchemeUtil_9", KEY_SYSTEM_TYPE, new Object[0]), schemeId, ExceptionUtils.getExceptionStackTraceMessage(ex));
                SchemeUtil.LOG.warn(msg);
            }
        }
    }

    /***
     * 向mc获取公钥
     *
     * @return java.lang.String
     */
    public static String getPublicKey() {
        // Defaults to allowing the database as a source and store for the key.
        return getPublicKey(true);
    }

    /***
     * 向mc获取公钥
     *
     * @param isSelectFromDb 是否需要从数据库读取公钥
     * @return java.lang.String
     */
    public static String getPublicKey(boolean isSelectFromDb) {
        // Lookup order is the local cache, then the database when allowed, then mc for the current
        // request's tenant and account. A blank cached value counts as a miss. A key obtained from
        // the database or mc is cached, and one from mc is also saved to the database when
        // isSelectFromDb is true. If every source fails, "" is returned.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_PUBLIC_KEY);
        if (cache.contains(CACHE_PUBLIC_KEY)) {
            String publicKey = String.valueOf((Object) cache.get(CACHE_PUBLIC_KEY));
            if (StringUtils.isNotBlank(publicKey)) {
                return publicKey;
            }
        }
        if (isSelectFromDb) {
            String publicKey = getPublicKeyFromDb();
            if (StringUtils.isNotBlank(publicKey)) {
                cache.put(CACHE_PUBLIC_KEY, publicKey);
                return publicKey;
            }
        }
        RequestContext context = RequestContext.get();
        String publicKey = getPublicKeyFromMC(context.getTenantId(), context.getAccountId());
        if (StringUtils.isNotBlank(publicKey)) {
            cache.put(CACHE_PUBLIC_KEY, publicKey);
            if (isSelectFromDb) {
                insertPublicKeyIntoDb(publicKey);
            }
            return publicKey;
        }
        return "";
    }

    /***
     * 向mc获取公钥
     *
     * @param tenantId
     * @param accountId
     * @return java.lang.String
     */
    public static String getPublicKeyFromMC(String tenantId, String accountId) {
        // Fetches a fresh access token on each call. postMc never throws, so a failed request, a
        // false success flag or a missing data object all end in "".
        JSONObject params = createPostParams(tenantId, accountId);
        String accessToken = getMcAccessToken();
        String suffix = "/kapi/app/mc/generatePublicKey";
        JSONObject result = postMc(suffix, params, accessToken);
        boolean isSuccess = result.getBooleanValue("success");
        if (isSuccess) {
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                return data.getString("publicKey");
            }
        }
        return "";
    }

    /***
     * 向数据库获取公钥
     *
     * @return java.lang.String
     */
    public static String getPublicKeyFromDb() {
        // Reads through PermCommonUtil; a blank value makes getPublicKey(true) fall back to mc.
        return PermCommonUtil.getKmsPublicKey();
    }

    /***
     * 重置数据库公钥字段
     *
     *
     */
    public static void resetPublicKeyIntoDb() {
        // Saving an empty string makes the stored key blank, so the next getPublicKey(true) call
        // that misses the cache asks mc and stores the new key.
        PermCommonUtil.saveKmsPublicKey("");
    }

    /***
     * 公钥存入数据库
     *
     * @param publicKey
     *
     */
    private static void insertPublicKeyIntoDb(String publicKey) {
        PermCommonUtil.saveKmsPublicKey(publicKey);
    }

    /***
     * 向mc发布数据密钥
     *
     * @param tenantId
     * @param dcId 	void
     */
    public static void deployDataKeyByMC(String tenantId, long dcId) {
        // Asks mc to deploy the data key for this tenant and data center id. A failure is only
        // logged, so callers such as getPropertyFromZk find out only when the configuration is
        // still empty.
        JSONObject params = new JSONObject();
        params.put("tenantId", tenantId);
        params.put("dcId", dcId);
        String accessToken = getMcAccessToken();
        String suffix = "/kapi/v2/mc/webClient/deployDataKey";
        JSONObject result = postMc(suffix, params, accessToken);
        boolean status = result.getBooleanValue("success");
        if (!status) {
            LOG.warn("发布密钥异常", result.getString("description"));
        }
    }

    /***
     * 获取加密方案的加密id
     *
     * @param scheme
     * @param publicKey
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject getSchemeKey(EncryptionScheme scheme, String publicKey) {
        // The scheme id is RSA-encrypted with the public key and sent to mc's generateDataKey
        // endpoint. On success the result's data holds the returned dataKeyId, which callers store
        // as the scheme's schemeKey. Every exception, including a blank public key, becomes an
        // error result.
        JSONObject result = new JSONObject();
        try {
            if (StringUtils.isBlank(publicKey)) {
				throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_10", KEY_SYSTEM_TYPE, new Object[0])));
            }
            String schemeId = String.valueOf(scheme.getPkId());
            String encryptSchemeId = RSAEncrypterUtil.encrypt(schemeId, RSAEncrypterUtil.getPublicKey(publicKey));
            JSONObject info = getSchemeKey(encryptSchemeId, scheme);
            // When postMc left the object empty, getBoolean yields null and unboxing throws; the
            // catch below turns that into the generic error result.
            boolean isSuccess = info.getBoolean("success");
            if (isSuccess) {
                JSONObject data = info.getJSONObject("data");
                success(result, "", data.getString("dataKeyId"));
            } else {
                error(result, info.getString("description"));
            }
        } catch (Exception ex) {
			LOG.warn(String.format(ResManager.loadKDString("获取工作密钥加密id失败，原因：%1$s", "SchemeUtil_19", KEY_SYSTEM_TYPE, new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex)));
			error(result, ResManager.loadKDString("获取工作密钥id失败，请检查日志", "SchemeUtil_11", KEY_SYSTEM_TYPE, new Object[0]));
        }
        return result;
    }

    /***
     * 获取对应数据中心的签名加密方案schemeKey
     *
     * @param accountId
     * @param tenantId
     * @return java.lang.String
     */
    public static String getCorrectSchemeKey(String accountId, String tenantId) {
        // Opens a JDBC connection straight to the database of the account resolved from accountId
        // and tenantId. That database may belong to another data center than the current request.
        // Returns "" when no LICENCE-SIGNATURE row exists; connection and query errors are wrapped
        // as a KDException.
        String schemeKey = "";
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account, dataBaseProperties);
            String sql = "select fschemekey from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE'";
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            if (rs.next()) {
                schemeKey = rs.getString("fschemekey");
            }
        } catch (Exception ex) {
            LOG.warn(ex);
            throw new KDException(ex, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() +  ex.getMessage()});
        } finally {
            // Closes the result set, statement and connection on both success and failure.
            SQLUtils.cleanup(rs, statement, conn);
        }
        return schemeKey;
    }

    /***
     * 根据公钥从缓存/zk/mc获取高密数据
     *
     * @param schemeId
     * @param publicK
     * @param schemeKey
     * @return java.lang.String
     */
    public static String getWorkKey(long schemeId, String publicK, String schemeKey) {
        // Resolves and caches the work key per scheme. It checks the work key cache first.
        // Otherwise it decrypts schemeKey into a work key id and searches the key table from the
        // kms cache, then the kms.key system property, then the cluster configuration. Each table
        // read is cached, and a non-blank work key is cached under work_key_<schemeId>. Any
        // exception is logged and "" is returned.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_WORK_KEY);
        String cacheKey = CACHE_WORK_KEY + "_" + schemeId;
        if (cache.contains(cacheKey)) {
            String workKey = String.valueOf((Object) cache.get(cacheKey));
            if (StringUtils.isNotBlank(workKey)) {
                return workKey;
            }
        }
        try {
            if (StringUtils.isBlank(publicK)) {
				throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_10", KEY_SYSTEM_TYPE, new Object[0])));
            }
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            LocalMemoryCache kmsCache = getLocalMemoryCache(CACHE_KMS_KEY);
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            // A cached table that does not hold this id falls through to the next sources, so a
            // newly added id can still be found.
            if (kmsCache.contains(CACHE_KMS_KEY)) {
                String property = String.valueOf((Object) kmsCache.get(CACHE_KMS_KEY));
                String workKey = getWorkKey(property, workKeyId, publicKey);
                if (StringUtils.isNotBlank(workKey)) {
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }
            String property = System.getProperty("kms.key");
            if (property != null) {
                kmsCache.put(CACHE_KMS_KEY, property);
                String workKey = getWorkKey(property, workKeyId, publicKey);
                if (StringUtils.isNotBlank(workKey)) {
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }
            RequestContext context = RequestContext.get();
            property = getPropertyFromZk(context.getTenantId(), context.getAccountId());
            // The table from configuration is cached even when blank. A blank table yields no work
            // key, so later calls still fall through to re-read it.
            kmsCache.put(CACHE_KMS_KEY, property);
            String workKey = getWorkKey(property, workKeyId, publicKey);
            if (StringUtils.isNotBlank(workKey)) {
                cache.put(cacheKey, workKey);
            }
            // May return "" when the id is missing from the table; signatureValidate turns that
            // into an error result.
            return workKey;
        } catch (Exception ex) {
			LOG.warn(String.format(ResManager.loadKDString("工作密钥获取失败，原因：%1$s", "SchemeUtil_20", KEY_SYSTEM_TYPE, new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
        return "";
    }

    /***
     * 从ZK上获取到的以加密id为key的高密表中根据加密id获取高密
     *
     * @param property
     * @param workKeyId
     * @param publicKey
     * @return java.lang.String
     */
    private static String getWorkKey(String property, String workKeyId, PublicKey publicKey) {
        // RSA解密
        String workKey = "";
        // property is a JSON object that maps work key ids to entries. Null or blank input gives
        // no object and thus "". Text that is not valid JSON throws to the caller.
        JSONObject data = JSON.parseObject(property);
        if (data != null && data.containsKey(workKeyId)) {
            String key = data.getString(workKeyId);
            if (StringUtils.isNotBlank(key)) {
                try {
                    // An entry that RSA decryption rejects is used as given. The table may
                    // therefore hold either encrypted or plain work keys.
                    workKey = RSAEncrypterUtil.decrypt(key, publicKey);
                } catch (Exception ex) {
                    workKey = key;
                }
            }
        }
        return workKey;
    }

    /***
     * 获取本地内存缓存
     *
     * @param typePrefix
     * @return kd.bos.cache.LocalMemoryCache
     */
    private static LocalMemoryCache getLocalMemoryCache(String typePrefix) {
        // Every cache lives in the perm_encryptionscheme region under a type that includes the
        // current account id, so data centers never share entries. Each type is limited to 500
        // items with a timeout of 86400.
        String type = getType(typePrefix);
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(86400);
        config.setMaxItemSize(500);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("perm_encryptionscheme",
				type, config);
    }

    /***
     * 获取请求MC接口的公共参数
     *
     * @return com.alibaba.fastjson.JSONObject
     */
    private static JSONObject createPostParams() {
        // Takes tenant and account from the current request context, so it must run inside a
        // request.
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        return createPostParams(tenantId, accountId);
    }

    /***
     * 获取请求MC接口的公共参数
     *
     * @param tenantId
     * @param accountId
     * @return com.alibaba.fastjson.JSONObject
     */
    private static JSONObject createPostParams(String tenantId, String accountId) {
        JSONObject params = new JSONObject();
        // mc expects the account id under the name dcId.
        params.put("dcId", accountId);
        params.put("tenantId", tenantId);
        return params;
    }

    /***
     * 根据业务数据和加密方案信息进行sha256签名
     *
     * @param data
     * @param scheme
     * @param isSelectFromDb
     * @return com.alibaba.fastjson.JSONObject
     */
    private static JSONObject generateSignature(String data, EncryptionScheme scheme, boolean isSelectFromDb) {
        JSONObject result = new JSONObject();
        // Only null is rejected here; an empty string is still signed.
        if (data == null) {
            error(result, ResManager.loadKDString("请提供正确的数据", "SchemeUtil_12", KEY_SYSTEM_TYPE, new Object[0]));
            return result;
        }
        // On failure signatureValidate has already written the error into result, so the blank key
        // just ends the call.
        String workKey = signatureValidate(isSelectFromDb, scheme, result);
        if (StringUtils.isBlank(workKey)) {
            return result;
        }
        generateSignature(data, result, workKey);
        return result;
    }

    /***
     * 根据业务数据和加密方案信息进行sha256签名
     *
     * @param data
     * @param scheme
     * @param isSelectFromDb
     * @return com.alibaba.fastjson.JSONObject
     */
    private static JSONObject generateSignature(Map<String, String> data, EncryptionScheme scheme, boolean isSelectFromDb) {
        JSONObject result = new JSONObject();
        // Unlike the String form, an empty map is also rejected.
        if (data == null || data.isEmpty()) {
            error(result, ResManager.loadKDString("请提供正确的数据", "SchemeUtil_12", KEY_SYSTEM_TYPE, new Object[0]));
            return result;
        }
        String workKey = signatureValidate(isSelectFromDb, scheme, result);
        if (StringUtils.isBlank(workKey)) {
            return result;
        }
        generateSignature(data, result, workKey);
        return result;
    }

    /***
     * 生成签名报文体
     *
     * @param data
     * @param result
     * @param workKey 	void
     */
    private static void generateSignature(String data, JSONObject result, String workKey) {
        // 拼接字段和工作密钥
        String sign = SHAUtils.getSHA256StrJava(data + "&key=" + workKey);
        // sign is the SHA-256 of data + "&key=" + workKey; for example, data "a=1" with work key
        // "K" hashes the string "a=1&key=K". A blank digest is reported as failure.
        if (StringUtils.isNotBlank(sign)) {
            success(result, ResManager.loadKDString("签名成功", "SchemeUtil_13", KEY_SYSTEM_TYPE, new Object[0]), sign);
        } else {
            error(result, ResManager.loadKDString("签名失败", "SchemeUtil_14", KEY_SYSTEM_TYPE, new Object[0]));
        }
    }

    /***
     * 生成签名报文体
     *
     * @param data
     * @param result
     * @param workKey 	void
     */
    private static void generateSignature(Map<String, String> data, JSONObject result, String workKey) {
        // Each entry is signed separately and keeps its key in the output map. For example, key
        // "name" with value "x" hashes "group=name&value=x&key=K". A null value maps to "" without
        // hashing, and the call always reports success.
        Map<String, String> info = new HashMap<>(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value == null) {
                info.put(key, "");
                continue;
            }
            // 拼接字段和工作密钥
            String sign = SHAUtils.getSHA256StrJava("group=" + key + "&value=" + value + "&key=" + workKey);
            info.put(key, sign);
        }
        success(result, ResManager.loadKDString("签名完成", "SchemeUtil_15", KEY_SYSTEM_TYPE, new Object[0]), info);
    }

    /***
     * post请求mc
     *
     * @param suffix
     * @param params
     * @param accessToken
     * @return com.alibaba.fastjson.JSONObject
     */
    private static JSONObject postMc(String suffix, JSONObject params, String accessToken) {
        // The URL is the mc.server.url system property followed by suffix. Any exception,
        // including a request or parse failure, is logged, and the empty result is returned.
        JSONObject result = new JSONObject();
        try {
            String host = System.getProperty("mc.server.url");
            String url = host + suffix;
			LOG.debug(String.format(ResManager.loadKDString("加密方案请求url：%1$s", "SchemeUtil_22", KEY_SYSTEM_TYPE, new Object[0]), url));
            Map<String, String> header = new HashMap<>(1);
            header.put("Content-type", "application/json;charset=UTF-8");
            header.put("access_token", accessToken);
            // The token is sent under both access_token and accessToken header names.
            header.put("api", "true");
            header.put("accessToken", accessToken);
            String param = JSON.toJSONString(params);
            // 日志中不输出数据密钥
            JSONObject logParams = new JSONObject(params);
            logParams.remove("trustDataKey");
			LOG.debug(String.format(ResManager.loadKDString("加密方案请求%1$s参数：%2$s",
					"SchemeUtil_23", KEY_SYSTEM_TYPE, new Object[0]), suffix, JSON.toJSONString(logParams)));
            String response = HttpClientUtils.postjson(url, header, param);
            LOG.debug(String.format(ResManager.loadKDString("加密方案请求%1$s返参：%2$s",
					"SchemeUtil_24", KEY_SYSTEM_TYPE, new Object[0]), suffix, response));
            // A blank or unparsed response, or any exception, leaves result empty without a
            // success key. Callers then read it as failure.
            if (StringUtils.isNotBlank(response)) {
                JSONObject returnResult = JSON.parseObject(response);
                if (returnResult != null) {
                    // A response without a success field makes getBoolean return null; unboxing it
                    // throws, and the catch below logs the failure.
                    boolean isSuccess = returnResult.getBoolean("success");
                    String errorCode = returnResult.getString("errorcode");
                    // Success needs both a true flag and errorcode "100"; the response's data
                    // object then becomes the result's data.
                    if (isSuccess && StringUtils.equals(errorCode, CODE_SUCCESS)) {
                        JSONObject data = returnResult.getJSONObject("data");
                        success(result, "", data);
                    } else {
                        String description = returnResult.getString("description");
                        error(result, description);
                    }
                }
            }
        } catch (Exception e) {
			LOG.warn(String.format(ResManager.loadKDString("加密方案请求%1$s失败，原因：%2$s", "SchemeUtil_21", KEY_SYSTEM_TYPE, new Object[0]), suffix, e.getMessage()));
        }
        return result;
    }

    /***
     * 签名校验逻辑
     *
     * @param isSelectFromDb
     * @param scheme
     * @param result
     * @return java.lang.String
     */
    private static String signatureValidate(boolean isSelectFromDb, EncryptionScheme scheme, JSONObject result) {
        // Returns the work key, or "" after writing the reason into result. The steps are: check
        // that the scheme exists, get the public key, get a schemeKey from mc when the scheme has
        // none, then resolve the work key.
        if (scheme == null) {
            error(result, ResManager.loadKDString("未找到对应的加密方案", "SchemeUtil_16", KEY_SYSTEM_TYPE, new Object[0]));
            return "";
        }
        // 获取公钥
        String publicKey = getPublicKey(isSelectFromDb);
        if (StringUtils.isBlank(publicKey)) {
            error(result, ResManager.loadKDString("获取公钥失败，请检查日志", "SchemeUtil_17", KEY_SYSTEM_TYPE, new Object[0]));
            return "";
        }
        long schemeId = scheme.getPkId();
        String schemeKey = scheme.getSchemeKey();
        if (StringUtils.isBlank(schemeKey)) {
            // A scheme without a schemeKey gets one from mc here, so the first signature with a
            // new scheme also creates its key.
            JSONObject info = SchemeUtil.getSchemeKey(scheme, publicKey);
            boolean isSuccess = info.getBoolean("success");
            if (!isSuccess) {
                error(result, info.getString("description"));
                return "";
            }
            schemeKey = info.getString("data");
            // The key is stored before the cache eviction, so a reload after eviction reads the
            // new value. If the store failed, it was only logged, and the key is still used for
            // this call.
            SchemeUtil.updateSchemeKey(schemeId, schemeKey);
            SchemeUtil.updateSchemeCache(String.valueOf(schemeId), scheme.getNumber(), schemeKey);
        }
        // 获取工作密钥
        String workKey = SchemeUtil.getWorkKey(schemeId, publicKey, schemeKey);
        if (StringUtils.isBlank(workKey)) {
            error(result, ResManager.loadKDString("工作密钥获取失败，请检查日志。", "SchemeUtil_0", KEY_SYSTEM_TYPE, new Object[0]));
            return "";
        }
        return workKey;
    }

    /***
     * 向mc获取AccessToken
     *
     * @return java.lang.String
     */
    private static String getMcAccessToken() {
        // Requests a token with empty account and tenant and no headers. The token is not cached,
        // so every mc call logs in again. Any failure, including a response without a data object,
        // is logged and yields "".
        JSONObject params = new JSONObject();
        params.put("accountId", "");
        params.put("tenantId", "");
        String host = System.getProperty("mc.server.url");
        String suffix = "/api/upgradeLogin.do";
        try {
			LOG.debug(String.format(ResManager.loadKDString("请求token的url：%1$s",
					"SchemeUtil_26", KEY_SYSTEM_TYPE, new Object[0]), host + suffix));
            String data = HttpClientUtils.postjson(host + suffix, null, JSON.toJSONString(params));
            JSONObject jsonData = JSON.parseObject(data);
            return jsonData.getJSONObject("data").getString("access_token");
        } catch (Exception ex) {
			LOG.warn(String.format(ResManager.loadKDString("获取token失败，原因：%1$s",
					"SchemeUtil_25", KEY_SYSTEM_TYPE, new Object[0]), ex.getMessage()));
        }
        return "";
    }

    /***
     * 从环境上获取高密表的值，如果环境上未获取将尝试调发布密钥操作
     *
     * @param tenantId
     * @param accountId
     * @return java.lang.String
     */
    private static String getPropertyFromZk(String tenantId, String accountId) {
        // Reads the key table from configuration. If it is blank, asks mc to deploy the data key
        // and reads once more. An accountId that does not parse as a long, or any other failure,
        // is logged and gives "".
        String property = getPropertyFromZk();
        if (StringUtils.isNotBlank(property)) {
            return property;
        }
        try {
            deployDataKeyByMC(tenantId, Long.parseLong(accountId));
            return getPropertyFromZk();
        } catch (Exception ex) {
			LOG.warn("deployDataKeyByMC failed", ex);
        }
        return "";
    }

    /***
     * 从环境上获取高密表的值
     *
     * @return java.lang.String
     */
    private static String getPropertyFromZk() {
        String url = SystemProperties.getWithEnv("configUrl");
        // The path is the root from the configUrl setting, then the cluster name, then
        // /config/common/prop.
        String path = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/config/common/prop";
        Configuration configuration = ConfigurationFactory.getConfigurationByPath(path);
        configuration.keys();
        String property = configuration.getProperty("kms.properties");
        // A value without "{" counts as absent. Any text before the first "{" is dropped, so
        // "x{...}" becomes "{...}" for JSON parsing.
        if (property == null || !property.contains("{")) {
            return "";
        }
        return property.substring(property.indexOf("{"));
    }

    /***
     * 向MC获取工作密钥id
     *
     * @param encryptSchemeId
     * @param scheme
     * @return com.alibaba.fastjson.JSONObject
     */
    private static JSONObject getSchemeKey(String encryptSchemeId, EncryptionScheme scheme) {
        // Parameters come from the current request context; schemaId carries the RSA-encrypted
        // scheme id and keySize the scheme length.
        JSONObject params = createPostParams();
        params.put("schemaId", encryptSchemeId);
        params.put("keySize", scheme.getLength());
        String source = scheme.getSource();
        // A source other than "0" sends isTrust and trustDataKey. The loaders set no source, so
        // null asks for a generated key as "0" does.
        if (source != null && !StringUtils.equals(source, "0")) {
            params.put("isTrust", true);
            params.put("trustDataKey", scheme.getTrustDataKey());
        }
        String accessToken = getMcAccessToken();
        String suffix = "/kapi/app/mc/generateDataKey";
        // The response comes from postMc, so a failed request gives an object without a success
        // key.
        return postMc(suffix, params, accessToken);
    }

    /***
     * 根据当前数据中心获取缓存类型
     *
     * @param typePrefix
     * @return java.lang.String
     */
    private static String getType(String typePrefix) {
        // Example: prefix "work_key" with account "123" gives "work_key_result_123". Every cache
        // access throws when the context has no account id.
        String accountId = CacheKeyUtil.getAcctId();
        if (StringUtils.isBlank(accountId)) {
			throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "SchemeUtil_18",
					KEY_SYSTEM_TYPE, new Object[0]));
        }
        return typePrefix + "_result_" + accountId;
    }

    /***
     * 读取参数thread_size，不小于5000
     *
     * @return int
     */
    private static int getThreadSize() {
        // Returns the larger of the thread_size bill parameter and 5000 (10 * 500). If the
        // parameter cannot be read, the failure is logged and 5000 is used.
        int threadSize;
        try {
            DynamicObject param = ParameterReader.getBillParameter("perm_encryptionscheme");
            threadSize = Math.max(param.getInt("thread_size"), DEF_THREAD_COUNT * 500);
        } catch (Exception ex) {
			LOG.warn("SchemeUtil.getThreadSize error", ex);
            threadSize = DEF_THREAD_COUNT * 500;
        }
        return threadSize;
    }
}
