/*
 * Supplies the model factory for SelfieReadState rows: it creates empty instances, names
 * selfie_parent_id as the primary key, and builds a table keyed by that column with one selfie_id
 * column.
 */
package com.lanratro.selfies.stream;

import android.database.sqlite.SQLiteDatabase;

import com.lanratro.selfies.model.AnnotatedModelFactory;
import com.lanratro.selfies.model.SelfieReadState;

public class SelfieReadStateFactory extends AnnotatedModelFactory<SelfieReadState> {
    public SelfieReadStateFactory() {
        super(SelfieReadState.class);
    }

    @Override
    public SelfieReadState newInstance() {
        return new SelfieReadState();
    }

    @Override
    public String getPrimaryKeyName() {
        return "selfie_parent_id";
    }

    @Override
    public void setup(SQLiteDatabase db) {
        // IF NOT EXISTS lets setup run again on a database that already holds the table without
        // failing, and the INTEGER PRIMARY KEY allows at most one row per selfie_parent_id.
        final String create = "CREATE TABLE IF NOT EXISTS "
                                + this.mTableName + " ("
                                + "selfie_parent_id INTEGER PRIMARY KEY, "
                                + "selfie_id INTEGER"
                                + ");";

        db.execSQL(create);
    }
}
