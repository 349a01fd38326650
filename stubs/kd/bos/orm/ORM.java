// Stand-in for the host platform: the ORM, reading and writing entities on the shared database through the entity metadata.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Translates entity metadata into SQL on the basedata route. queryDataSet resolves each select
 * path through Sql, which left-joins references, entries and the _l text table in the request's
 * language, and returns the rows as a ListDataSet. load first queries the matching ids, then read
 * fetches the main rows by key and fills multi-language texts from <table>_l; at depth 1 it also
 * reads entries and references, the references without their entries. save runs write in one
 * transaction: objects not read from the database are inserted, others updated with the properties
 * they hold, texts are upserted per locale, and entry rows missing from a collection are deleted.
 */
public class ORM {
    private static final DBRoute ROUTE = DBRoute.basedata;

    public static ORM create() {
        return new ORM();
    }

    /** Flat rows keyed by the select names (alias, or the path as written). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        Sql q = new Sql(EntityMetadataCache.getDataEntityType(entityName));
        List<String> names = new ArrayList<>();
        List<Col> cols = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                cols.add(q.column(words[0]));
                names.add(words[words.length - 1]);
            }
        }
        String sql = q.sql(cols, filters, orderBys) + (top >= 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "");
        List<Object[]> rows = DB.query(ROUTE, sql, q.params(), rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < row.length; i++) {
                    DynamicProperty p = cols.get(i).prop;
                    row[i] = p == null ? rs.getObject(i + 1) : p.read(rs.getObject(i + 1));
                }
                list.add(row);
            }
            return list;
        });
        return new ListDataSet(names.toArray(new String[0]), rows);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (String name : ds.getFieldNames()) {
            type.addProperty(new DynamicProperty(name, null, "text", null, null), false);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Row row : ds) {
            DynamicObject obj = result.addNew();
            for (int i = 0; i < ds.getFieldNames().length; i++) {
                obj.set(ds.getFieldNames()[i], row.get(i));
            }
        }
        return result;
    }

    /** Whole objects of the entity with the selected properties (all when null), plus the id. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public DynamicObjectCollection load(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Set<Object> ids = new LinkedHashSet<>();
        try (DataSet ds = queryDataSet(null, entityName, "id", filters, orderBys)) {
            ds.forEach(r -> ids.add(r.get(0)));
        }
        return load(entityName, selectFields, ids);
    }

    public DynamicObjectCollection load(String entityName, String selectFields, Collection<?> ids) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityName);
        return load(selectFields == null ? main : subType(main, Arrays.asList(selectFields.split(","))), ids);
    }

    /** The objects of the type (an entity's, or one with some of its properties) with the given ids, in their order. */
    public DynamicObjectCollection load(DynamicObjectType type, Collection<?> ids) {
        DynamicProperty pk = type.getPrimaryKey();
        Map<Object, List<DynamicObject>> read = read(type, pk.getAlias(), ids, 1);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object id : ids) {
            result.addAll(read.getOrDefault(pk.read(id), List.of()));
        }
        return result;
    }

    /** The type with only the given property paths (and the id); entries keep only their selected paths. */
    private static DynamicObjectType subType(DynamicObjectType t, Collection<String> paths) {
        Map<String, List<String>> selected = new LinkedHashMap<>();
        for (String item : paths) {
            String path = item.trim().split("\\s+")[0];
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            DynamicProperty p = t.findProperty(head);
            if (p == null && head.endsWith("_id")) {
                p = t.findProperty(head.substring(0, head.length() - 3));
            }
            if (p == null) {
                throw new ORMDesignException("The entity " + t.getName() + " has no property " + head);
            }
            selected.computeIfAbsent(p.getName(), k -> new ArrayList<>()).add(dot < 0 ? null : path.substring(dot + 1));
        }
        DynamicObjectType sub = new DynamicObjectType(t.getName(), t.getAlias(), t.getParentKey());
        sub.addProperty(t.getPrimaryKey(), true);
        selected.forEach((name, rest) -> {
            DynamicProperty p = t.findProperty(name);
            if (p.isKind("entry") && !(p instanceof MulBasedataProp) && !rest.contains(null)) {
                p = new DynamicProperty(name, p.getAlias(), "entry", null, subType(p.getItemType(), rest));
            }
            if (p != t.getPrimaryKey()) {
                sub.addProperty(p, false);
            }
        });
        return sub;
    }

    /** Objects of t whose keyCol is one of keys, by key; depth > 0 also reads entries and references. */
    private static Map<Object, List<DynamicObject>> read(DynamicObjectType t, String keyCol, Collection<?> keys, int depth) {
        Map<Object, List<DynamicObject>> result = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return result;
        }
        DynamicProperty pk = t.getPrimaryKey();
        List<DynamicProperty> cols = new ArrayList<>();
        List<DynamicProperty> mls = new ArrayList<>();
        for (DynamicProperty p : t.getProperties()) {
            if (p.isKind("ml")) {
                mls.add(p);
            } else if (!p.isKind("entry")) {
                cols.add(p);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(keyCol);
        cols.forEach(p -> sql.append(", ").append(p.getAlias()));
        sql.append(" FROM ").append(t.getAlias()).append(" WHERE ").append(keyCol).append(in(keys.size()))
                .append(" ORDER BY ").append(pk.getAlias());
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        DB.query(ROUTE, sql.toString(), dbValues(keys), rs -> {
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(t);
                obj.getDataEntityState().setFromDatabase(true);
                for (int i = 0; i < cols.size(); i++) {
                    obj.set(cols.get(i).getName(), cols.get(i).read(rs.getObject(i + 2)));
                }
                Object key = rs.getObject(1);
                result.computeIfAbsent(key instanceof Number ? (Object) ((Number) key).longValue() : key, k -> new ArrayList<>()).add(obj);
                byPk.put(obj.getPkValue(), obj);
            }
            return null;
        });
        if (byPk.isEmpty()) {
            return result;
        }
        if (!mls.isEmpty()) {
            mls.forEach(p -> byPk.values().forEach(o -> o.getLocaleString(p.getName())));
            StringBuilder lsql = new StringBuilder("SELECT ").append(pk.getAlias()).append(", flocaleid");
            mls.forEach(p -> lsql.append(", ").append(p.getAlias()));
            lsql.append(" FROM ").append(t.getAlias()).append("_l WHERE ").append(pk.getAlias()).append(in(byPk.size()));
            DB.query(ROUTE, lsql.toString(), byPk.keySet().toArray(), rs -> {
                while (rs.next()) {
                    DynamicObject obj = byPk.get(pk.read(rs.getObject(1)));
                    for (int i = 0; i < mls.size(); i++) {
                        obj.getLocaleString(mls.get(i).getName()).put(rs.getString(2).trim(), rs.getString(i + 3));
                    }
                }
                return null;
            });
        }
        if (depth > 0) {
            for (DynamicProperty p : t.getProperties()) {
                if (p.isKind("entry")) {
                    DynamicObjectType item = p.getItemType();
                    Map<Object, List<DynamicObject>> rows = read(item, item.getParentKey(), byPk.keySet(), depth);
                    byPk.forEach((id, o) -> o.getDynamicObjectCollection(p.getName()).addAll(rows.getOrDefault(id, List.of())));
                } else if (p.isKind("ref") && p != pk) {
                    readReferences(p, byPk.values(), depth - 1);
                }
            }
        }
        return result;
    }

    /** Replaces the id-only reference objects with the referenced objects (without their entries); a missing one reads as null, its <ref>_id stays. */
    private static void readReferences(DynamicProperty p, Collection<DynamicObject> objs, int depth) {
        DynamicObjectType refType = EntityMetadataCache.getRefType(p.getRefEntity());
        if (refType.getAlias() == null) {
            return;
        }
        Set<Object> ids = new LinkedHashSet<>();
        objs.forEach(o -> ids.add(o.get(p.getName() + "_id")));
        ids.remove(null);
        List<String> names = new ArrayList<>();
        refType.getProperties().stream().filter(rp -> !rp.isKind("entry")).forEach(rp -> names.add(rp.getName()));
        Map<Object, List<DynamicObject>> refs = read(subType(refType, names), refType.getPrimaryKey().getAlias(), ids, depth);
        for (DynamicObject o : objs) {
            List<DynamicObject> ref = refs.get(o.get(p.getName() + "_id"));
            o.set(p.getName(), ref == null ? null : ref.get(0));
        }
    }

    /**
     * Inserts each new object, updates each read one (the properties it holds), with its
     * multi-language texts and its loaded entries (rows gone from them are deleted).
     */
    public Object[] save(Object[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (Object o : objs) {
                    write((DynamicObject) o, null, null);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    private static void write(DynamicObject o, String fkCol, Object fk) {
        DynamicObjectType t = o.getDataEntityType();
        DynamicProperty pk = t.getPrimaryKey();
        Object id = o.getPkValue();
        boolean insert = !o.getDataEntityState().getFromDatabase();
        if (isEmpty(id)) {
            id = pk.isKind("long") ? (Object) DB.genLongIds(t.getAlias(), 1)[0] : DB.genStringIds(t.getAlias(), 1)[0];
            o.set(pk.getName(), id);
        }
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Map<String, Object>> texts = new LinkedHashMap<>();
        for (DynamicProperty p : t.getProperties()) {
            if (p == pk || !o.hasValue(p.getName())) {
                continue;
            }
            if (p.isKind("ml")) {
                o.getLocaleString(p.getName()).forEach((lang, text) -> texts.computeIfAbsent(lang, k -> new LinkedHashMap<>()).put(p.getAlias(), text));
            } else if (!p.isKind("entry")) {
                Object v = o.get(p.isKind("ref") ? p.getName() + "_id" : p.getName());
                if (v == null && p.isKind("ref")) {
                    v = EntityMetadataCache.getRefType(p.getRefEntity()).getPrimaryKey().isKind("long") ? (Object) 0L : " ";
                }
                if (!insert || v != null) {
                    values.put(p.getAlias(), toDbValue(v));
                }
            }
        }
        if (fkCol != null) {
            values.put(fkCol, fk);
        }
        if (insert) {
            values.put(pk.getAlias(), id);
            DB.execute(ROUTE, "INSERT INTO " + t.getAlias() + " (" + String.join(", ", values.keySet()) + ") VALUES "
                    + in(values.size()).substring(4), values.values().toArray());
        } else if (!values.isEmpty()) {
            String set = String.join(" = ?, ", values.keySet()) + " = ?";
            values.put(pk.getAlias(), id);
            DB.execute(ROUTE, "UPDATE " + t.getAlias() + " SET " + set + " WHERE " + pk.getAlias() + " = ?", values.values().toArray());
        }
        o.getDataEntityState().setFromDatabase(true);
        String lt = t.getAlias() + "_l";
        for (Map.Entry<String, Map<String, Object>> e : texts.entrySet()) {
            List<Object> params = new ArrayList<>(e.getValue().values());
            params.add(id);
            params.add(e.getKey());
            String set = String.join(" = ?, ", e.getValue().keySet()) + " = ?";
            if (DB.execute(ROUTE, "UPDATE " + lt + " SET " + set + " WHERE " + pk.getAlias() + " = ? AND flocaleid = ?", params.toArray()) == 0) {
                params.add(DB.genStringIds(lt, 1)[0]);
                DB.execute(ROUTE, "INSERT INTO " + lt + " (" + String.join(", ", e.getValue().keySet()) + ", " + pk.getAlias()
                        + ", flocaleid, fpkid) VALUES " + in(params.size()).substring(4), params.toArray());
            }
        }
        for (DynamicProperty p : t.getProperties()) {
            if (p.isKind("entry") && o.hasValue(p.getName())) {
                DynamicObjectType item = p.getItemType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                List<Object> gone = new ArrayList<>();
                DB.query(ROUTE, "SELECT " + item.getPrimaryKey().getAlias() + " FROM " + item.getAlias() + " WHERE "
                        + item.getParentKey() + " = ?", new Object[]{id}, rs -> {
                    while (rs.next()) {
                        gone.add(item.getPrimaryKey().read(rs.getObject(1)));
                    }
                    return null;
                });
                rows.forEach(row -> gone.remove(row.getPkValue()));
                delete(item, item.getPrimaryKey().getAlias(), gone);
                for (DynamicObject row : rows) {
                    write(row, item.getParentKey(), id);
                }
            }
        }
    }

    /** Deletes the rows of t whose keyCol is one of keys, with their multi-language texts and entries. */
    public static int delete(DynamicObjectType t, String keyCol, Collection<?> keys) {
        if (keys.isEmpty()) {
            return 0;
        }
        DynamicProperty pk = t.getPrimaryKey();
        Object[] keyValues = dbValues(keys);
        List<Object> ids = new ArrayList<>();
        DB.query(ROUTE, "SELECT " + pk.getAlias() + " FROM " + t.getAlias() + " WHERE " + keyCol + in(keys.size()), keyValues, rs -> {
            while (rs.next()) {
                ids.add(rs.getObject(1));
            }
            return null;
        });
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicProperty p : t.getProperties()) {
                    if (p.isKind("entry")) {
                        delete(p.getItemType(), p.getItemType().getParentKey(), ids);
                    }
                }
                if (!ids.isEmpty() && t.getProperties().stream().anyMatch(p -> p.isKind("ml"))) {
                    DB.execute(ROUTE, "DELETE FROM " + t.getAlias() + "_l WHERE " + pk.getAlias() + in(ids.size()), ids.toArray());
                }
                return DB.execute(ROUTE, "DELETE FROM " + t.getAlias() + " WHERE " + keyCol + in(keys.size()), keyValues);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** A value as the database keeps it: flags as '1'/'0', references as their id. */
    public static Object toDbValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    private static Object[] dbValues(Collection<?> values) {
        return values.stream().map(ORM::toDbValue).toArray();
    }

    private static boolean isEmpty(Object id) {
        return id == null || "".equals(id.toString().trim()) || (id instanceof Number && ((Number) id).longValue() == 0);
    }

    private static String in(int n) {
        return " IN (" + String.join(", ", Collections.nCopies(n, "?")) + ")";
    }

    private record Col(String sql, DynamicProperty prop) {
    }

    /** One query's SQL: the columns of property paths and the joins they need. */
    private static final class Sql {
        private final DynamicObjectType root;
        private final StringBuilder joins = new StringBuilder();
        private final List<Object> joinParams = new ArrayList<>();
        private final List<Object> whereParams = new ArrayList<>();
        private final Map<String, String> aliases = new HashMap<>();

        Sql(DynamicObjectType root) {
            this.root = root;
            aliases.put("", "a0");
        }

        Col column(String path) {
            Col c = resolve(path);
            if (c == null) {
                throw new ORMDesignException("The entity " + root.getName() + " has no property " + path);
            }
            return c;
        }

        /** The column of a path: references and entries are joined, multi-language texts in the request's language. */
        Col resolve(String path) {
            DynamicObjectType t = root;
            String alias = "a0";
            String key = "";
            List<String> segs = new ArrayList<>(Arrays.asList(path.split("\\.")));
            for (int i = 0; i < segs.size(); i++) {
                String s = segs.get(i);
                boolean last = i == segs.size() - 1;
                DynamicProperty p = t.findProperty(s);
                if (p == null && last && s.endsWith("_id")) {
                    p = t.findProperty(s.substring(0, s.length() - 3));
                    return p != null && p.isKind("ref") ? new Col(alias + "." + p.getAlias(), p) : null;
                }
                if (p == null) {
                    return null;
                }
                if (p.isKind("ml")) {
                    String l = join(key + "#l", t.getAlias() + "_l", t.getPrimaryKey().getAlias() + " = " + alias + "."
                            + t.getPrimaryKey().getAlias(), RequestContext.get().getLang().toString());
                    return last ? new Col(l + "." + p.getAlias(), p) : null;
                }
                key = key + "." + p.getName();
                if (p.isKind("entry")) {
                    DynamicObjectType item = p.getItemType();
                    alias = join(key, item.getAlias(), item.getParentKey() + " = " + alias + "." + t.getPrimaryKey().getAlias(), null);
                    t = item;
                    if (p instanceof MulBasedataProp && (last || t.findProperty(segs.get(i + 1)) == null)) {
                        segs.add(i + 1, "fbasedataid");
                    } else if (last) {
                        return new Col(alias + "." + t.getPrimaryKey().getAlias(), t.getPrimaryKey());
                    }
                } else if (p.isKind("ref") && !last && !(i == segs.size() - 2 && "id".equalsIgnoreCase(segs.get(i + 1)))) {
                    DynamicObjectType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                    alias = join(key, ref.getAlias(), ref.getPrimaryKey().getAlias() + " = " + alias + "." + p.getAlias(), null);
                    t = ref;
                } else {
                    return last || p.isKind("ref") ? new Col(alias + "." + p.getAlias(), p) : null;
                }
            }
            return null;
        }

        private String join(String key, String table, String on, Object locale) {
            String a = aliases.get(key);
            if (a == null) {
                a = "a" + aliases.size();
                aliases.put(key, a);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.').append(on);
                if (locale != null) {
                    joins.append(" AND ").append(a).append(".flocaleid = ?");
                    joinParams.add(locale);
                }
            }
            return a;
        }

        String sql(List<Col> cols, QFilter[] filters, String orderBys) {
            StringBuilder where = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(f.toSql(p -> {
                        Col c = resolve(p);
                        return c == null ? null : c.sql;
                    }, whereParams));
                }
            }
            StringBuilder order = new StringBuilder();
            for (String item : orderBys == null ? new String[0] : orderBys.split(",")) {
                String[] words = item.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(words[0]).sql)
                            .append(words.length > 1 ? " " + words[1] : "");
                }
            }
            List<String> select = new ArrayList<>();
            cols.forEach(c -> select.add(c.sql));
            return "SELECT " + String.join(", ", select) + " FROM " + root.getAlias() + " a0" + joins + where + order;
        }

        Object[] params() {
            List<Object> all = new ArrayList<>(joinParams);
            all.addAll(whereParams);
            return all.toArray();
        }
    }
}
