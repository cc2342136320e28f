/* Stand-in for xUtils 2 (not served by any reachable registry), written from the app's callers. */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stores beans in SQLite, one table per class (named by its simple name, made on first use). The columns
 * are the fields of simple types, named in UPPER_SNAKE_CASE; the int field id is the key. Values are bound
 * as parameters.
 */
public class DbUtils {
	private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(String.class, int.class, Integer.class,
			long.class, Long.class, boolean.class, Boolean.class, double.class, Double.class, float.class);
	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	/** Inserts the entity and sets the new id on it. */
	public synchronized void save(Object entity) throws DbException {
		List<Field> fields = columns(entity.getClass());
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		try {
			for (Field f : fields) {
				if (!isId(f)) {
					names.append(names.length() == 0 ? "" : ",").append(column(f));
					marks.append(marks.length() == 0 ? "?" : ",?");
					values.add(f.get(entity));
				}
			}
			long id = execute("INSERT INTO " + table(entity.getClass()) + " (" + names + ") VALUES (" + marks + ")",
					values, true);
			for (Field f : fields) {
				if (isId(f)) {
					f.setInt(entity, (int) id);
				}
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** Writes the named columns (all when none are named) to the row with the entity's id; id 0 matches no row. */
	public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
		List<String> only = Arrays.asList(updateColumnNames);
		StringBuilder sets = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		Object id = null;
		try {
			for (Field f : columns(entity.getClass())) {
				if (isId(f)) {
					id = f.get(entity);
				} else if (only.isEmpty() || only.contains(column(f))) {
					sets.append(sets.length() == 0 ? "" : ",").append(column(f)).append("=?");
					values.add(f.get(entity));
				}
			}
			if (id == null || sets.length() == 0) {
				return;
			}
			values.add(id);
			execute("UPDATE " + table(entity.getClass()) + " SET " + sets + " WHERE ID=?", values, false);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** All rows, each as a new entity made by the no-arg constructor; empty when none. */
	public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(entityType, "");
	}

	public synchronized <T> T findFirst(Class<T> entityType) throws DbException {
		List<T> list = query(entityType, " LIMIT 1");
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized void deleteAll(Class<?> entityType) throws DbException {
		try {
			db.execSQL("DELETE FROM " + table(entityType));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized void close() {
		db.close();
	}

	private <T> List<T> query(Class<T> type, String limit) throws DbException {
		List<T> list = new ArrayList<T>();
		try (Cursor c = db.rawQuery("SELECT * FROM " + table(type) + " ORDER BY ID" + limit, null)) {
			Constructor<T> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (c.moveToNext()) {
				T entity = ctor.newInstance();
				for (Field f : columns(type)) {
					int i = c.getColumnIndex(column(f));
					if (i >= 0 && !c.isNull(i)) {
						f.set(entity, read(c, i, f.getType()));
					}
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == String.class) {
			return c.getString(i);
		} else if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == float.class) {
			return c.getFloat(i);
		}
		return c.getDouble(i);
	}

	private long execute(String sql, List<Object> values, boolean insert) {
		SQLiteStatement st = db.compileStatement(sql);
		try {
			for (int i = 0; i < values.size(); i++) {
				DatabaseUtils.bindObjectToProgram(st, i + 1, values.get(i));
			}
			return insert ? st.executeInsert() : st.executeUpdateDelete();
		} finally {
			st.close();
		}
	}

	/** The table name, creating the table the first time a class is used. */
	private String table(Class<?> type) {
		// This stub names the table by the class's simple name, unlike xUtils, whose default
		// without a Table annotation is the full class name with dots turned into underscores;
		// here two classes with one simple name share a table.
		String name = type.getSimpleName();
		if (!tables.contains(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
			for (Field f : columns(type)) {
				Class<?> t = f.getType();
				sql.append(column(f)).append(isId(f) ? " INTEGER PRIMARY KEY AUTOINCREMENT"
						: t == String.class ? " TEXT" : t == double.class || t == Double.class || t == float.class
								? " REAL" : " INTEGER").append(',');
			}
			sql.setCharAt(sql.length() - 1, ')');
			db.execSQL(sql.toString());
			tables.add(type);
		}
		return name;
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && TYPES.contains(f.getType())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static boolean isId(Field f) {
		return f.getName().equals("id") && f.getType() == int.class;
	}

	/** localPath -> LOCAL_PATH */
	private static String column(Field f) {
		// This stub turns the field name into UPPER_SNAKE_CASE for the column, unlike xUtils,
		// whose default column name is the field name itself.
		return f.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
	}
}
