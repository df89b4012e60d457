package kh.hyper.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class Model {
    /**
     * The superclass of every generated model and join class.
     */
    public static abstract class Base {
        private boolean dirty;

        protected void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public abstract ContentValues getContentValues();

        public abstract void loadFromCursor(Cursor cursor);

        public abstract long getId();

        protected abstract void setId(long id);

        protected void preSave() {
        }

        protected void postSave() {
        }

        protected void preDelete() {
        }

        protected void postDelete() {
        }

        /**
         * Inserts a new model (id 0) and takes the id the database gives it; writes a model with
         * an id when it is dirty, inserting it when no row has that id. A model neither new nor
         * dirty is not written and runs no hooks.
         */
        public void save() {
            boolean isNew = getId() == 0;
            if (!isNew && !dirty) {
                return;
            }
            preSave();
            TableInfo tableInfo = ModelInfos.getTableInfo(getClass());
            SQLiteDatabase db = ModelInfos.getDatabase();
            ContentValues cv = getContentValues();
            cv.remove(tableInfo.getIdColumnName());
            if (isNew) {
                setId(db.insertOrThrow(tableInfo.getName(), null, cv));
            } else {
                cv.put(tableInfo.getIdColumnName(), getId());
                if (db.update(tableInfo.getName(), cv, tableInfo.getIdColumnName() + "=?", new String[]{String.valueOf(getId())}) == 0) {
                    db.insertOrThrow(tableInfo.getName(), null, cv);
                }
            }
            dirty = false;
            postSave();
        }

        public void delete() {
            preDelete();
            TableInfo tableInfo = ModelInfos.getTableInfo(getClass());
            ModelInfos.getDatabase().delete(tableInfo.getName(), tableInfo.getIdColumnName() + "=?", new String[]{String.valueOf(getId())});
            postDelete();
        }

        /**
         * The model whose row has this id, or null.
         */
        public static <T extends Base> T find(Class<T> modelClass, long id) {
            String idColumnName = ModelInfos.getTableInfo(modelClass).getIdColumnName();
            List<T> models = find(modelClass, idColumnName + "=?", new String[]{String.valueOf(id)});
            return models.isEmpty() ? null : models.get(0);
        }

        public static <T extends Base> List<T> find(Class<T> modelClass, String where, String[] whereArgs) {
            return new Select().from(modelClass).where(where, whereArgs).queryList();
        }

        public static <T extends Base> List<T> all(Class<T> modelClass) {
            return find(modelClass, null, null);
        }

        /**
         * Deletes the rows that match, and gives how many there were.
         */
        public static int delete(Class<? extends Base> modelClass, String where, String[] whereArgs) {
            return ModelInfos.getDatabase().delete(ModelInfos.getTableInfo(modelClass).getName(), where, whereArgs);
        }
    }
}
