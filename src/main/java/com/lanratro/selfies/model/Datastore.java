/*
 * Single shared entry point to the SQLite database: a registry of one factory per model class,
 * plus query, count, find, save and delete helpers that look up that factory for table and key
 * names. initialize must run once before getInstance; the configuration opens the database and
 * registers models, and each registration creates or extends the table at once. Query results come
 * back as ModelCursors that build models on demand and attach this datastore to each one.
 */
package com.lanratro.selfies.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class Datastore {
    public static final String TAG = "Selfies.Datastore";

    protected static Datastore sInstance;

    private Map<Class<? extends Model>,Model.Factory> mFactories = new HashMap<Class<? extends Model>, Model.Factory>();
    private final SQLiteDatabase mDatabase;

    public static Datastore getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Database instance has not been intialized");
        }
        return sInstance;
    }

    /**
     * A second call throws rather than replacing the existing instance.
     */
    public static void initialize(Configuration config) {
        if (sInstance != null) {
            throw new RuntimeException("Database instance already exists");
        }
        sInstance = new Datastore(config);
    }

    /**
     * openDatabase runs first in the constructor, then configure, which is where registerModel
     * calls belong.
     */
    public interface Configuration {
        SQLiteDatabase openDatabase();
        void configure(Datastore db);
    }

    /**
     * Used to signal that a model requested by a caller could not be found
     */
    public static class ModelNotFound extends Exception {
        public final Class<? extends Model> model;
        public final long rowId;
        public ModelNotFound(Class<? extends Model> model, long rowId) {
            super("Could not find " + model.getName() + " with row id " + rowId);
            this.model = model;
            this.rowId = rowId;
        }
        public ModelNotFound(Class<? extends Model> model) {
            // Uses NEW_ID when the lookup was by condition rather than by row id.
            this(model, Model.NEW_ID);
        }
    }

    /**
     * Inner class so getModel can call this datastore's initialize on each model it builds.
     */
    private class ModelCursorImpl<T extends Model> extends CursorWrapper implements ModelCursor<T>
    {
        protected final Model.Factory<T> mFactory;
        final int mRowIdColumn;

        ModelCursorImpl(Model.Factory<T> factory, Cursor c) {
            super(c);
            mFactory = factory;
            // Looks up the key column by its own name, so an explicit column list passed to query
            // must include it, or construction throws IllegalArgumentException.
            mRowIdColumn = c.getColumnIndexOrThrow(factory.getPrimaryKeyName());
        }

        /**
         * The cursor must already be on a row. The row id from the key column overrides whatever
         * build set, and initialize then attaches this datastore and runs afterInitialize.
         */
        public T getModel() {
            T model = mFactory.newInstance();
            mFactory.build(model, getWrappedCursor());
            model.setRowId(getId());
            initialize(model);
            return model;
        }

        public long getId() {
            return getWrappedCursor().getLong(mRowIdColumn);
        }

    }

    public Datastore(Configuration config) {
        mDatabase = config.openDatabase();
        mDatabase.enableWriteAheadLogging();
        // configure runs before initialize assigns sInstance, so code called from it must use the
        // passed datastore rather than getInstance.
        config.configure(this);
    }

    public boolean modelIsRegistered(Class<? extends Model> modelClass) {
        return mFactories.containsKey(modelClass);
    }

    protected <T extends Model> Model.Factory<T> getModelFactory(Class<T> modelClass) {
        if (!modelIsRegistered(modelClass)) {
            throw new RuntimeException("Model " + modelClass.getName() + " is not registered");
        }
        Model.Factory<T> factory;
        try {
            factory = mFactories.get(modelClass);
        } catch (ClassCastException e) {
            throw new RuntimeException("Factory for " + modelClass.getName() + " is incorrect type.", e);
        }
        if (factory == null) {
            throw new RuntimeException("Factory for " + modelClass.getName() + " is null.");
        }
        return factory;
    }

    /**
     * The factory is stored before setup runs, so if setup throws the model still counts as
     * registered.
     */
    public <T extends Model> void registerModel(Class<T> modelClass, Model.Factory<T> factory) {
        if (modelIsRegistered(modelClass)) {
            throw new RuntimeException("Model " + modelClass.getName() + " is already registered");
        }
        mFactories.put(modelClass, factory);

        // sync schema
        factory.setup(mDatabase);
    }

    public <T extends Model> void registerModel(Class<T> modelClass) {
        Model.Factory<T> factory = new DynamicAnnotatedFactory<T>(modelClass);
        registerModel(modelClass, factory);
    }

    /**
     * Returns the single count(*) value matching the filter, or 0 if the cursor is empty.
     */
    public <T extends Model> int count(Class<T> modelClass, String where, String[] whereArgs) {
        Model.Factory<T> factory = getModelFactory(modelClass);
        Cursor c = mDatabase.query(
            factory.getTableName(),
            new String[]{"count(*) as total"},
            where,
            whereArgs,
            null,
            null,
            null,
            null
        );
        int total = 0;
        if (c.moveToFirst()) {
            total = c.getInt(0);
        }
        c.close();
        return total;
    }

    public <T extends Model> int count(Class<T> modelClass) {
        return count(modelClass, null, null);
    }

    /**
     * Throws ModelNotFound when nothing matches; the cursor is closed even if building the model
     * fails.
     */
    public <T extends Model> T findFirst(Class<T> modelClass, String where, String[] whereArgs, String order) throws ModelNotFound {
        ModelCursor<T> cursor = query(modelClass, null, where, whereArgs, order, 1, 0);
        T model = null;
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                model = cursor.getModel();
            }
        } finally {
            cursor.close();
        }
        if (model == null) {
            throw new ModelNotFound(modelClass);
        }
        return model;
    }

    public <T extends Model> ModelCursor<T> query(Class<T> modelClass) {
        return query(modelClass, null, null, null, null, -1, 0);
    }

    public <T extends Model> ModelCursor<T> query(Class<T> modelClass, String[] columns, String where, String[] whereArgs, String order) {
        return query(modelClass, columns, where, whereArgs, order, -1, 0);
    }

    public <T extends Model> ModelCursor<T> query(Class<T> modelClass, String[] columns, String where, String[] whereArgs, String order, long limit, long offset) {
        Model.Factory<T> factory = getModelFactory(modelClass);
        String limitString = null;
        // Any limit of -1 or less means no LIMIT clause, and then offset is ignored; for example
        // limit 20 with offset 40 gives "40, 20".
        if (limit > -1) {
            limitString = Long.toString(limit);
            if (offset > 0) {
                // SQLite reads "a, b" as offset a, count b
                limitString = Long.toString(offset) + ", " + limitString;
            }
        }
        String formattedTableName = factory.getTableName();
        // Adds the key as _id, the column name Android's CursorAdapter requires; for Liker, whose
        // key is id, this is "Liker.id AS _id".
        String idField = formattedTableName + "." + factory.getPrimaryKeyName() + " AS _id";
        if (columns == null) {
            // With no column list every column follows _id, so the key appears twice: once as _id
            // and once under its own name.
            columns = new String[] {idField, "*"};
        } else {
            String[] tmp = new String[columns.length + 1];
            tmp[0] = idField;
            System.arraycopy(columns, 0, tmp, 1, columns.length);
            columns = tmp;
        }

        Cursor c = mDatabase.query(
            formattedTableName,
            columns,
            where,
            whereArgs,
            null,
            null,
            order,
            limitString
        );

        return new ModelCursorImpl<T>(factory, c);
    }

    public <T extends Model> void save(T instance) {
        // Looked up by runtime class, so an instance of an unregistered subclass of a registered
        // model throws.
        Model.Factory<T> factory = getModelFactory((Class<T>) instance.getClass());
        factory.save(instance, mDatabase);
    }

    public <T extends Model> void updateAll(Class<T> modelClass, ContentValues values, String where, String[] whereArgs) {
        Model.Factory<T> factory = getModelFactory(modelClass);
        mDatabase.update(factory.getTableName(), values, where, whereArgs);
    }

    public <T extends Model> void deleteAll(Class<T> modelClass) {
        Model.Factory<T> factory = getModelFactory(modelClass);
        // No where clause, so every row in the table is deleted.
        mDatabase.delete(factory.getTableName(), null, null);
    }
    public <T extends Model> void delete(Class<T> modelClass, String where, String[] whereArgs) {
        Model.Factory<T> factory = getModelFactory(modelClass);
        mDatabase.delete(factory.getTableName(), where, whereArgs);
    }

    /**
     * Matches the key column against id and throws ModelNotFound carrying that id when no row
     * exists.
     */
    public <T extends Model> T find(Class<T> clazz, long id) throws ModelNotFound {
        Model.Factory<T> factory = getModelFactory(clazz);
        String where = factory.getPrimaryKeyName() + "=?";
        String args[] = new String[] { Long.toString(id) };
        ModelCursor<T> cursor = query(clazz, null, where, args, null, 1, 0);
        if (cursor.getCount() == 0) {
            cursor.close();
            throw new ModelNotFound(clazz, id);
        }
        cursor.moveToFirst();
        T model = cursor.getModel();
        cursor.close();
        return model;
    }

    public <T extends Model> T create(Class<T> modelClass) {
        Model.Factory<T> factory = getModelFactory(modelClass);
        T instance = factory.newInstance();
        // The new instance has row id NEW_ID, so its first save inserts a row.
        initialize(instance);
        return instance;
    }

    public <T extends Model> T findOrCreate(Class<T> clazz, String fieldName, String value) {
        return findOrCreate(clazz, new String[]{fieldName}, new String[]{value});
    }

    public <T extends Model> T findOrCreate(Class<T> clazz, String[] fieldNames, String[] values) {
        // fieldNames and values are matched by position; for example {"channelName"} with {"cats"}
        // builds channelName=? bound to cats.
        StringBuilder where = new StringBuilder();
        boolean first = true;
        for (String fieldName : fieldNames) {
            if (!first) {
                where.append(" AND ");
            }
            where.append(String.format("%s=?", fieldName));
            first = false;
        }
        try {
            ModelCursor<T> cursor = query(clazz, null, where.toString(), values, null, 1, 0);
            T model = null;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                model = cursor.getModel();
                cursor.close();
            } else {
                cursor.close();
                throw new ModelNotFound(clazz);
            }
            return model;
        } catch (ModelNotFound e) {
            // With no match a fresh unsaved instance is returned; the lookup values are not copied
            // onto it, and nothing is written until it is saved.
            return create(clazz);
        }
    }

    protected void initialize(Model instance) {
        // The datastore is set before afterInitialize so the hook can already use getDatastore.
        instance.setDatastore(this);
        instance.afterInitialize();
    }

    // ==================== TRANSACTIONS

    public void beginTransaction() {
        // Starts an immediate-mode transaction; endTransaction commits only if
        // setTransactionSuccessful was called in between, otherwise the changes are rolled back.
        mDatabase.beginTransactionNonExclusive();
    }

    public void endTransaction() { mDatabase.endTransaction(); }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

}
