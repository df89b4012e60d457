package kh.hyper.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The tables of the generated model classes, and the database they are stored in.
 */
public class ModelInfos {
    private static final Map<Class<?>, TableInfo> tableInfos = new HashMap<>();
    private static SQLiteDatabase database;

    /**
     * Stores the models in the given database and creates the table of each model class,
     * join classes such as kh.hyper.db.Post_Tag included, where it does not exist yet.
     */
    public static void init(SQLiteDatabase db, Class<?>... models) {
        database = db;
        for (Class<?> model : models) {
            TableInfo tableInfo = getTableInfo(model);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableInfo.getName()).append(" (");
            for (FieldInfo fieldInfo : tableInfo.getFieldInfos()) {
                sql.append(fieldInfo.getDefinition()).append(',');
            }
            sql.setCharAt(sql.length() - 1, ')');
            db.execSQL(sql.toString());
        }
    }

    /**
     * Called by the static block of every generated class.
     */
    public static void register(Class<?> model, TableInfo tableInfo) {
        tableInfos.put(model, tableInfo);
    }

    /**
     * The table of a model class, whose static block is run first where it has not run yet.
     */
    static TableInfo getTableInfo(Class<?> model) {
        try {
            Class.forName(model.getName(), true, model.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return tableInfos.get(model);
    }

    static SQLiteDatabase getDatabase() {
        return database;
    }
}
