/*
 * Base for stored records, holding the row id, a read-only flag and the owning datastore. The row
 * id stays NEW_ID until the first save, and save runs beforeSave, the datastore write and
 * afterSave in that order.
 */
package com.lanratro.selfies.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    public static final long NEW_ID = -1;

    private long mRowId = NEW_ID;
    /**
     * Set when build could not fill a field from a cursor.
     */
    private boolean mReadOnly = false;
    private Datastore mDatastore;

    /**
     * Datastore calls setup once at registration, before any other method.
     */
    public interface Factory<T extends Model> {
        void setup(SQLiteDatabase db);
        void save(T instance, SQLiteDatabase db);
        T build(T model, Cursor cursor);
        String getTableName();
        String getPrimaryKeyName();
        T newInstance();
    }

    protected final void setRowId(long rowId) {
        mRowId = rowId;
    }

    protected final void markReadOnly() {
        mReadOnly = true;
    }

    public final boolean isReadOnly() {
        return mReadOnly;
    }

    public final long getRowId() {
        return mRowId;
    }

    protected Datastore getDatastore()
    {
        return mDatastore;
    }

    protected void setDatastore(Datastore datastore)
    {
        mDatastore = datastore;
    }

    public void afterInitialize()
    {
    }

    public void beforeSave()
    {
    }

    /**
     * Needs the datastore that Datastore.create or a ModelCursor attaches; an instance made only
     * with its constructor has none.
     */
    public void save() {
        beforeSave();
        mDatastore.save(this);
        afterSave();
    }

    public void afterSave()
    {
    }

    /**
     * Whether the model has not been persisted yet
     * @return True if unpersisted
     */
    public boolean isNew()
    {
        return mRowId == NEW_ID;
    }

    public static class NotFound extends Exception {
        public NotFound(String s, Throwable e) {
            super(s, e);
        }
        public NotFound(Throwable e) {
            super(e);
        }
    }
}
