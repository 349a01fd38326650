// Stand-in for the host platform: the entity metadata, read from every metadata/*.json on the class path.
package kd.bos.entity;

/*
 * Metadata format: each file metadata/<area>.json (src/main/resources, and src/test/resources for
 * tests) is one JSON object of entity number -> definition:
 *
 * { "bos_user": {
 *     "table": "t_sec_user",           the main table
 *     "pk": "fid",                     primary key column (default fid), the property "id"
 *     "pkType": "long",                long (default) or string
 *     "name": "User",                  display name (optional)
 *     "query": true,                   a query entity (optional)
 *     "props": {
 *       "number": "fnumber",                   text (the default kind)
 *       "name": "fname:ml",                    multi-language text, in <table>_l (fpkid, <pk column>, flocaleid, fname ...)
 *       "enable": "fenable:flag",              CHAR(1) '0'/'1', held as the string "0"/"1"
 *       "isadmin": "fisadmin:bool",            CHAR(1) '0'/'1', held as Boolean
 *       "createtime": "fcreatetime:date",      also :int :long :decimal
 *       "creator": "fcreatorid:ref:bos_user",  reference (<prop>_id, <prop>.id, <prop>.number ... read through it)
 *       "org": "forgid:ref:bos_org:<orgFunc>:<viewSchemeId>",   org reference (OrgProp); the last two optional
 *       "entryentity": { "entry": "t_sec_userposition", "pk": "fentryid", "fk": "fid", "props": { ... } },
 *       "usertypes": { "mulref": "t_sec_usertypes", "pk": "fpkid", "fk": "fid", "col": "fbasedataid", "ref": "bos_usertype" } },
 *     "captions": { "number": "编码" },  captions of the properties (optional; an entry may have its own)
 *     "mainOrg": "org",                 the main org field
 *     "app": "<app id>",                the app (t_meta_bizapp.fid) the entity belongs to
 *     "entityTypeId": "<entity>",       for a form showing another entity: that entity (default: itself)
 *     "permCtrl": {                     the permission control type (each key optional):
 *       "dimension": "DIM_ORG",           control type number (perm_ctrltype); default DIM_ORG with a main org, else DIM_NULL
 *       "dataDimensionField": "org",      main dimension field (unset: DIM_ORG checks the main org)
 *       "dataAssistDimensionField": "x",  assist dimension field
 *       "controlFunction": true,          functions are permission-controlled (default true)
 *       "emptyObject": false, "anonymousUserControl": false },
 *     "permItems": ["<perm item id>"],   the permission items bound to the entity (rows of t_perm_permitem)
 *     "plugins": ["<class>"],           operation plug-ins (AbstractOperationServicePlugIn) run by OperationServiceHelper
 *     "operations": { "audit": { "status": "C" } } } }   operations that set properties (enable/disable set "enable" to "1"/"0")
 *
 * An entry's "fk" defaults to the parent's pk column and its "pk" to fentryid; a multi-reference's
 * rows have the pk property "pkid" (default column fpkid) and the reference "fbasedataid".
 * Filter values true/false and '1' are written as '1'/'0'; a reference id 0 or blank is no
 * reference. Only class-path folders are read, not jars.
 */

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;

public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = all().get(number);
        if (type == null) {
            throw new ORMDesignException("No metadata for the entity " + number);
        }
        return type;
    }

    /** The type of a referenced entity; one with just a long id when the metadata lacks it. */
    public static DynamicObjectType getRefType(String number) {
        DynamicObjectType type = all().get(number);
        if (type == null) {
            type = new DynamicObjectType(number);
            type.addProperty(new DynamicProperty("id", "fid", "long", null, null), true);
        }
        return type;
    }

    public static Set<String> getPermissionItems(String number) {
        List<?> items = (List<?>) getDataEntityType(number).definition.get("permItems");
        Set<String> result = new LinkedHashSet<>();
        for (Object item : items == null ? List.of() : items) {
            result.add(item.toString());
        }
        return result;
    }

    /** The numbers of every entity the metadata declares. */
    public static Set<String> getEntityNumbers() {
        return new LinkedHashSet<>(all().keySet());
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> map = new HashMap<>();
            try {
                Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata");
                while (urls.hasMoreElements()) {
                    File[] files = new File(urls.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    Arrays.sort(files);
                    for (File f : files) {
                        JSONObject defs = JSON.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8), Feature.OrderedField);
                        for (String number : defs.keySet()) {
                            JSONObject def = defs.getJSONObject(number);
                            MainEntityType t = def.getBooleanValue("query") ? new QueryEntityType(number, def.getString("table"), def)
                                    : new MainEntityType(number, def.getString("table"), def);
                            addProperties(t, def, "fid", "id");
                            map.put(number, t);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the entity metadata", e);
            }
            types = map;
        }
        return types;
    }

    private static void addProperties(DynamicObjectType t, JSONObject def, String defaultPk, String pkName) {
        String pk = def.getString("pk") == null ? defaultPk : def.getString("pk");
        t.addProperty(new DynamicProperty(pkName, pk, "string".equals(def.getString("pkType")) ? "text" : "long", null, null), true);
        JSONObject props = def.getJSONObject("props");
        for (String name : props == null ? Set.<String>of() : props.keySet()) {
            Object spec = props.get(name);
            if (spec instanceof JSONObject) {
                JSONObject d = (JSONObject) spec;
                String mulTable = d.getString("mulref");
                DynamicObjectType item = new DynamicObjectType(name, mulTable == null ? d.getString("entry") : mulTable,
                        d.getString("fk") == null ? pk : d.getString("fk"));
                if (mulTable == null) {
                    addProperties(item, d, "fentryid", "id");
                    t.addProperty(new DynamicProperty(name, item.getAlias(), "entry", null, item), false);
                } else {
                    addProperties(item, d, "fpkid", "pkid");
                    String col = d.getString("col") == null ? "fbasedataid" : d.getString("col");
                    item.addProperty(new DynamicProperty("fbasedataid", col, "ref", d.getString("ref"), null), false);
                    t.addProperty(new MulBasedataProp(name, item), false);
                }
            } else {
                String[] s = spec.toString().split(":");
                String kind = s.length > 1 ? s[1] : "text";
                String ref = s.length > 2 ? s[2] : null;
                t.addProperty("bos_org".equals(ref) ? new OrgProp(name, s[0], ref, s.length > 3 ? s[3] : null, s.length > 4 ? s[4] : null)
                        : new DynamicProperty(name, s[0], kind, ref, null), false);
            }
        }
        JSONObject captions = def.getJSONObject("captions");
        for (String name : captions == null ? Set.<String>of() : captions.keySet()) {
            t.findProperty(name).setDisplayName(captions.getString(name));
        }
    }
}
