/*
 * Keeps, for each selfie thread keyed by its parent id, the id of the last selfie read. The parent
 * id is the integer primary key, so a thread has at most one row.
 */
package com.lanratro.selfies.model;

/**
 * SelfieReadState maintains the last read activity for each selfie thread.
 */
@Table(
        name = "SelfieReadState",
        primaryKey = "selfie_parent_id",
        primaryKeyAttributes = "INTEGER PRIMARY KEY"
)
public class SelfieReadState extends Model {
    private Integer selfie_parent_id;
    private Integer selfie_id;

    public void setParentId(Integer parentId) {
        selfie_parent_id = parentId;
    }

    public void setSelfieId(Integer selfieId) {
        selfie_id = selfieId;
    }

    public Integer getParentId() {
        return selfie_parent_id;
    }

    public Integer getId() {
        return selfie_id;
    }
}
