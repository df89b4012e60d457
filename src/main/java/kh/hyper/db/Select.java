package kh.hyper.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query of a model's table, for example
 * {@code new Select().from(Post.class).where("title=?", new String[]{"x"}).queryList()}.
 */
public class Select {
    /**
     * The rows being loaded by the current top-level query, by table and id. A row met again while
     * its relations load is handed back as the same instance instead of being loaded again.
     */
    private static final Map<String, Model.Base> loading = new HashMap<>();
    private static int depth;

    private Class<?> modelClass;
    private String where;
    private String[] whereArgs;

    public Select from(Class<?> modelClass) {
        this.modelClass = modelClass;
        return this;
    }

    public Select where(String where, String[] whereArgs) {
        this.where = where;
        this.whereArgs = whereArgs;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model.Base> List<T> queryList() {
        TableInfo tableInfo = ModelInfos.getTableInfo(modelClass);
        List<T> models = new ArrayList<>();
        depth++;
        try (Cursor cursor = ModelInfos.getDatabase().query(tableInfo.getName(), null, where, whereArgs, null, null, null)) {
            int idIndex = cursor.getColumnIndex(tableInfo.getIdColumnName());
            while (cursor.moveToNext()) {
                String key = tableInfo.getName() + ":" + cursor.getLong(idIndex);
                Model.Base model = loading.get(key);
                if (model == null) {
                    model = (Model.Base) modelClass.getConstructor().newInstance();
                    loading.put(key, model);
                    model.loadFromCursor(cursor);
                }
                models.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            if (--depth == 0) {
                loading.clear();
            }
        }
        return models;
    }
}
