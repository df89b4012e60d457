/*
 * Describes one table: ModelInfos.init builds CREATE TABLE from its columns, and save, delete and
 * find use its name and id column.
 */
package kh.hyper.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A model's table: its name, columns and id column.
 */
public class TableInfo {
    private final String name;
    /**
     * getFieldInfos returns this list itself, not a copy; init writes the columns in list order.
     */
    private final List<FieldInfo> fieldInfos = new ArrayList<>();
    /**
     * Stays null until setIdColumnName is called.
     */
    private String idColumnName;

    public TableInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<FieldInfo> getFieldInfos() {
        return fieldInfos;
    }

    public String getIdColumnName() {
        return idColumnName;
    }

    public void setIdColumnName(String idColumnName) {
        this.idColumnName = idColumnName;
    }
}
