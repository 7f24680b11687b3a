/*
 * A liked selfie stored in table Like, keyed by selfie_id as its INTEGER PRIMARY KEY, so that id
 * doubles as the SQLite row id.
 */
package com.lanratro.selfies.model;

@Table(name = "Like", primaryKey = "selfie_id", primaryKeyAttributes = "INTEGER PRIMARY KEY")
public class Like extends Model {
    private Integer selfie_id;

    public void setSelfieId(Integer id) {
        selfie_id = id;
    }

    public Integer getId() {
        return selfie_id;
    }

    public void delete(Datastore db) {
        db.delete(Like.class, "selfie_id=?", new String[] { "" + selfie_id });
    }
}
