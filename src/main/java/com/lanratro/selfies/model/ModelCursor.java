/*
 * Cursor whose current row can be built into a model.
 */
package com.lanratro.selfies.model;

import android.database.Cursor;

public interface ModelCursor<T extends Model> extends Cursor {
    T getModel();
    long getId();
}
