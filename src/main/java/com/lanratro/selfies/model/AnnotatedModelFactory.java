/*
 * Maps a model class to an SQLite table by reflection over the class's own non-static fields that
 * lack @VirtualField. The constructor fixes the table and key names, setup creates the table or
 * adds missing columns, save writes an instance's field values as text, and build copies a cursor
 * row back into an instance by field type. All of them use the same field list, so the columns
 * match what is saved and read; subclasses supply newInstance.
 */
package com.lanratro.selfies.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A Factory class that creates a table for a model class and serializes/deserializes its instances to/from Cursors
 * @param <T> The model's class
 */
public abstract class AnnotatedModelFactory<T extends Model> implements Model.Factory<T> {
    public static final String TAG = "Selfies.Datastore";
    /**
     * Only this class's own declared fields become columns; inherited fields, such as the row id
     * kept in Model, are not columns because getDeclaredFields skips them.
     */
    protected final Class<T> mModelClass;
    protected final String mTableName;
    protected final String mPrimaryKeyName;
    protected final String mPrimaryKeyAttributes;

    public static final String DEFAULT_PRIMARY_KEY = "id";
    public static final String DEFAULT_PRIMARY_KEY_ATTRIBUTES = "integer primary key autoincrement";

    public AnnotatedModelFactory(Class<T> modelClass) {
        mModelClass = modelClass;
        Table table = modelClass.getAnnotation(Table.class);
        if (table == null) {
            mTableName = modelClass.getSimpleName();
            mPrimaryKeyName = DEFAULT_PRIMARY_KEY;
            mPrimaryKeyAttributes = DEFAULT_PRIMARY_KEY_ATTRIBUTES;
        } else {
            mTableName = table.name();
            mPrimaryKeyName = table.primaryKey();
            mPrimaryKeyAttributes = table.primaryKeyAttributes();
        }
    }

    public String getTableName() {
        return mTableName;
    }

    public String getPrimaryKeyName() { return mPrimaryKeyName; }

    public void setup(SQLiteDatabase database) {
        List<Field> fields = getFields();

        // create instance table if it does not exist
        StringBuilder fieldDefinition = new StringBuilder(getPrimaryKeyName() + " " + mPrimaryKeyAttributes);
        // The key column comes first; a field with the key's name is skipped so it is not declared
        // twice, and the other columns are declared without a type.
        for (Field field : fields) {
            if (field.getName().equals(getPrimaryKeyName())) {
                continue;
            }
            fieldDefinition.append(", " + field.getName());
        }
        // An existing table is left untouched here, so fields added to the class later are only
        // picked up by the column check below.
        String sql = "CREATE TABLE IF NOT EXISTS " +
                " "+ mTableName + " ( " + fieldDefinition.toString() + " );";

        database.execSQL(sql);

        Cursor c = database.rawQuery("pragma table_info('" + mTableName + "')", null);
        List<String> existingFields = new ArrayList<String>(fields.size());
        int nameColumnIndex = c.getColumnIndex("name");
        int typeColumnIndex = c.getColumnIndex("type");

        while (c.moveToNext()) {
            String name = c.getString(nameColumnIndex);
            c.getString(typeColumnIndex);
            existingFields.add(name);
        }
        c.close();

        List<String> removedFields = new ArrayList<String>(existingFields);
        for (Field field : fields) {
            String fieldName = field.getName();
            boolean preExisting = existingFields.contains(fieldName);
            removedFields.remove(fieldName);
            // Only fields without a column get one, so a new field nickname adds the column
            // nickname; existing columns are never changed or dropped.
            if (!preExisting) {
                sql = "ALTER TABLE '" + mTableName + "' ADD COLUMN " + fieldName + ";";
                try {
                    database.execSQL(sql);
                } catch (SQLiteException e) {
                    // A duplicate-column error whose message starts with this exact text is only
                    // logged; any other failure is rethrown to the caller.
                    if (e.getMessage().indexOf("duplicate column name: " + fieldName) == 0) {
                        Log.v(TAG, "Table " + mTableName + " already has field " + fieldName);
                    } else {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Creates or updates an instance
     * @param instance The instance to update
     */
    public void save(T instance, SQLiteDatabase database) {

        // Each value is stored through toString, so numbers become decimal text and booleans
        // become "true" or "false"; null fields are left out, so an update keeps the column's old
        // value.
        List<Field> fields = getFields();
        ContentValues values = new ContentValues(fields.size());
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(instance);
                if (value != null) {
                    values.put(field.getName(), value.toString());
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to access field " + field.getName() + " of " + mModelClass.getName(), e);
            }
        }

        // A row id of NEW_ID marks an unsaved instance; storing the insert's row id makes the next
        // save an update of that row.
        if (instance.isNew()) {
            try {
                long rowid = database.insertOrThrow(mTableName, null, values);
                instance.setRowId(rowid);
            } catch (Exception e) {
                throw new RuntimeException("Failed to create row in " + mTableName + " for " + instance, e);
            }
        } else {
            // If no row has this key, the update changes nothing and raises no error.
            database.update(mTableName, values, getPrimaryKeyName() + "=?", new String[]{Long.toString(instance.getRowId())});
        }

    }

    /**
     * Rebuilt on every call, in the order getDeclaredFields returns, which Java does not
     * guarantee; columns are therefore matched by name, never by position.
     */
    private List<Field> getFields() {
        Field[] baseFields = mModelClass.getDeclaredFields();
        List<Field> fields = new ArrayList<Field>(baseFields.length);
        for (Field field : baseFields) {
            if (Modifier.isStatic(field.getModifiers()) ||
                field.getAnnotation(VirtualField.class) != null) {
                continue;
            }
            fields.add(field);
        }
        return fields;
    }

    /**
     * Given a cursor, populate a model instance
     */
    public T build(T model, Cursor cursor) {
        // note this is not very optimal, we will rebuild
        // the field list and loop over some of it repeatedly
        // for each record
        List<Field> fields = getFields();
        // The key column must be present, or getColumnIndexOrThrow throws IllegalArgumentException
        // before any field is filled.
        int rowIdIndex = cursor.getColumnIndexOrThrow(getPrimaryKeyName());
        model.setRowId(cursor.getLong(rowIdIndex));
        for (Field field : fields) {
            int fieldIndex = -1;
            try {
                // A column missing from the cursor, as when a query selected only some columns,
                // leaves the field unchanged and marks the model read-only.
                fieldIndex = cursor.getColumnIndexOrThrow(field.getName());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Cursor did not have field " + field.getName(), e);
                model.markReadOnly();
                continue;
            }
            try {
                field.setAccessible(true);
                Class<?> cls = field.getType();
                // Fields of any type not listed here are skipped and keep their current values.
                if (cls.equals(Long.class) || cls.equals(Long.TYPE)) {
                    field.set(model, cursor.getLong(fieldIndex));
                } else if (cls.equals(Integer.class) || cls.equals(Integer.TYPE)) {
                    field.set(model, cursor.getInt(fieldIndex));
                } else if (cls.equals(Double.class) || cls.equals(Double.TYPE)) {
                    field.set(model, cursor.getDouble(fieldIndex));
                } else if (cls.equals(Float.class) || cls.equals(Float.TYPE)) {
                    field.set(model, cursor.getFloat(fieldIndex));
                } else if (cls.equals(String.class)) {
                    field.set(model, cursor.getString(fieldIndex));
                } else if (cls.equals(Boolean.class) || cls.equals(Boolean.TYPE)) {
                    // save stores booleans as the text "true"/"false"; a stored integer 1 also
                    // reads back as true.
                    field.set(model, cursor.getInt(fieldIndex) == 1 || "true".equalsIgnoreCase(cursor.getString(fieldIndex)));
                }
            } catch (Exception e) {
                // A failed assignment also marks the model read-only, but the remaining fields are
                // still filled.
                Log.e(TAG, "Unable to populate " + field.getName() + " of " + model + " from Cursor", e);
                model.markReadOnly();
            }
        }
        return model;
    }

    /**
     * Returns a blank instance; Datastore fills it through build or returns it from create.
     */
    public abstract T newInstance();
}
