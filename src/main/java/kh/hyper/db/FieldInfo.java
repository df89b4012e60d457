package kh.hyper.db;

/**
 * A column of a model's table: its name, SQLite type and constraint flags.
 */
public class FieldInfo {
    public static final int NOT_NULL = 1;
    public static final int AUTOINCREMENT = 1 << 1;
    public static final int PRIMARY_KEY = 1 << 2;

    private final String name;
    private final String sqliteType;
    private int flags;

    public FieldInfo(String name, String sqliteType) {
        this.name = name;
        this.sqliteType = sqliteType;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    /**
     * The column definition in CREATE TABLE, for example "__id INTEGER PRIMARY KEY AUTOINCREMENT".
     */
    public String getDefinition() {
        StringBuilder definition = new StringBuilder(name).append(' ').append(sqliteType);
        if ((flags & PRIMARY_KEY) != 0) {
            definition.append(" PRIMARY KEY");
        }
        if ((flags & AUTOINCREMENT) != 0) {
            definition.append(" AUTOINCREMENT");
        }
        if ((flags & NOT_NULL) != 0) {
            definition.append(" NOT NULL");
        }
        return definition.toString();
    }
}
