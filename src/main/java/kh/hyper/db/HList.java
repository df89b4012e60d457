package kh.hyper.db;

import java.util.ArrayList;

/**
 * The list of a relation. add and remove run the relation's callbacks, which keep the other side
 * and the database in step; addSilence and removeSilence change the list alone.
 */
public abstract class HList<T> extends ArrayList<T> {
    protected abstract void onAddModel(T model);

    protected abstract void onRemoveModel(T model);

    protected abstract void onSaveModel(T model);

    @Override
    public boolean add(T model) {
        super.add(model);
        onAddModel(model);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object model) {
        if (!super.remove(model)) {
            return false;
        }
        onRemoveModel((T) model);
        return true;
    }

    /**
     * Runs onRemoveModel for each element and empties the list.
     */
    @Override
    public void clear() {
        for (T model : this) {
            onRemoveModel(model);
        }
        super.clear();
    }

    public void save() {
        for (T model : this) {
            onSaveModel(model);
        }
    }

    public void addSilence(T model) {
        super.add(model);
    }

    public void removeSilence(T model) {
        super.remove(model);
    }
}
