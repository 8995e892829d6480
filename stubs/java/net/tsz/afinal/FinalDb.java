/*
 * Stand-in for the afinal library's FinalDb: a small ORM over SQLite. All tables live in one file,
 * afinal.db. A class is stored in the table named by @Table, else in its full name with '.' turned
 * into '_'; each non-static, non-transient field of a supported type is a column of the field's
 * name. The key is the @Id field, else a field named id or _id; integer keys autoincrement when 0.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

public class FinalDb {
    /**
     * Fields of any type not listed here are skipped in this stub, while the library also stores
     * date and char fields.
     */
    private static final List<Class<?>> TYPES = Arrays.asList(String.class, int.class, Integer.class, long.class, Long.class,
            boolean.class, Boolean.class, double.class, Double.class, float.class, Float.class);
    private static final Map<String, FinalDb> dbs = new HashMap<>();
    private final SQLiteDatabase db;
    private final Map<Class<?>, TableInfo> tables = new HashMap<>();

    private FinalDb(SQLiteDatabase db) {
        this.db = db;
    }

    public static synchronized FinalDb create(Context context) {
        String path = context.getDatabasePath("afinal.db").getPath();
        FinalDb finalDb = dbs.get(path);
        if (finalDb == null) {
            finalDb = new FinalDb(context.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null));
            dbs.put(path, finalDb);
        }
        return finalDb;
    }

    public void save(Object entity) {
        TableInfo t = table(entity.getClass());
        ContentValues values = t.values(entity);
        Object key = t.get(t.key, entity);
        boolean auto = t.autoKey() && (key == null || ((Number) key).longValue() == 0);
        if (auto) values.remove(t.keyColumn);
        long row = db.insert(t.name, null, values);
        // The generated row id is written back into the entity by this save, unlike the library's
        // save, which leaves the key alone and has a separate saveBindId for that.
        if (auto && row != -1) {
            Class<?> type = t.key.getType();
            t.set(t.key, entity, type == int.class || type == Integer.class ? (Object) (int) row : (Object) row);
        }
    }

    public void update(Object entity) {
        TableInfo t = table(entity.getClass());
        db.update(t.name, t.values(entity), t.keyColumn + "=?", new String[] {String.valueOf(t.get(t.key, entity))});
    }

    public void delete(Object entity) {
        TableInfo t = table(entity.getClass());
        db.delete(t.name, t.keyColumn + "=?", new String[] {String.valueOf(t.get(t.key, entity))});
    }

    public <T> T findById(Object id, Class<T> clazz) {
        List<T> list = query(clazz, table(clazz).keyColumn + "=?", new String[] {String.valueOf(id)}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, null, null, null, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return query(clazz, strWhere, null, null, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy, String limit) {
        return query(clazz, strWhere, null, orderBy, limit);
    }

    private <T> List<T> query(Class<T> clazz, String where, String[] args, String orderBy, String limit) {
        TableInfo t = table(clazz);
        List<T> list = new ArrayList<>();
        try (Cursor c = db.query(t.name, null, where, args, null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field f : t.fields) {
                    int i = c.getColumnIndex(column(f));
                    if (i < 0 || c.isNull(i)) continue;
                    Class<?> type = f.getType();
                    Object v;
                    if (type == String.class) v = c.getString(i);
                    else if (type == int.class || type == Integer.class) v = c.getInt(i);
                    else if (type == long.class || type == Long.class) v = c.getLong(i);
                    else if (type == boolean.class || type == Boolean.class) v = c.getInt(i) != 0;
                    else if (type == double.class || type == Double.class) v = c.getDouble(i);
                    else v = c.getFloat(i);
                    t.set(f, entity, v);
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    private synchronized TableInfo table(Class<?> clazz) {
        TableInfo t = tables.get(clazz);
        if (t == null) {
            t = new TableInfo(clazz);
            StringBuilder sql = new StringBuilder();
            for (Field f : t.fields) {
                Class<?> type = f.getType();
                sql.append(sql.length() == 0 ? "" : ", ").append(column(f)).append(type == String.class ? " TEXT"
                        : type == double.class || type == Double.class || type == float.class || type == Float.class ? " REAL" : " INTEGER");
                if (f == t.key) sql.append(t.autoKey() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + t.name + " (" + sql + ")");
            tables.put(clazz, t);
        }
        return t;
    }

    private static String column(Field f) {
        Id id = f.getAnnotation(Id.class);
        return id != null && id.column().length() > 0 ? id.column() : f.getName();
    }

    private static class TableInfo {
        final String name;
        final List<Field> fields = new ArrayList<>();
        Field key;
        final String keyColumn;

        TableInfo(Class<?> clazz) {
            Table table = clazz.getAnnotation(Table.class);
            name = table != null ? table.name() : clazz.getName().replace('.', '_');
            for (Field f : clazz.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || !TYPES.contains(f.getType())) continue;
                f.setAccessible(true);
                fields.add(f);
                if (f.isAnnotationPresent(Id.class) || key == null && (f.getName().equals("id") || f.getName().equals("_id"))) key = f;
            }
            if (key == null) throw new IllegalArgumentException(clazz.getName() + " has no id field");
            keyColumn = column(key);
        }

        boolean autoKey() {
            Class<?> type = key.getType();
            return type == int.class || type == Integer.class || type == long.class || type == Long.class;
        }

        ContentValues values(Object entity) {
            ContentValues values = new ContentValues();
            for (Field f : fields) {
                Object v = get(f, entity);
                String col = column(f);
                if (v == null) values.putNull(col);
                else if (v instanceof Boolean) values.put(col, (Boolean) v ? 1 : 0);
                else if (v instanceof Double || v instanceof Float) values.put(col, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(col, ((Number) v).longValue());
                else values.put(col, v.toString());
            }
            return values;
        }

        Object get(Field f, Object entity) {
            try {
                return f.get(entity);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        void set(Field f, Object entity, Object v) {
            try {
                f.set(entity, v);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
