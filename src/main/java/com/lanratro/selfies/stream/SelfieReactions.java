package com.lanratro.selfies.stream;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reactions of one parent selfie, kept in the order the parent's captions return them.
 */
public class SelfieReactions extends ArrayList<StreamSelfie> {
    public SelfieReactions() {
    }

    public SelfieReactions(StreamSelfie parent) {
        parse(parent);
    }

    private void parse(StreamSelfie streamSelfie) {
        this.clear();
        // A parent without captions leaves the list empty.
        if (streamSelfie.hasCaptions()) {
            this.addAll(streamSelfie.getCaptions());
        }
    }

    /**
     * Checks the equality of the supplied selfies.  Rather than comparing every datum on each
     * model, this only compares the id and like total of each entry, in order.
     */
    public boolean equals(SelfieReactions selfies) {
        boolean fastCheckOk = selfies.size() == this.size();
        if (!fastCheckOk) {
            return false;
        }

        for (int i = 0; i < this.size(); i++) {
            StreamSelfie x = this.get(i);
            StreamSelfie y = selfies.get(i);

            if (!x.getId().equals(y.getId()) || !x.getLikeTotal().equals(y.getLikeTotal())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the reaction with the given id, or the first reaction when the id is 0.
     */
    public StreamSelfie getBySelfieId(Integer selfieId) {
        StreamSelfie out = null;
        for (StreamSelfie reaction : this) {
            // selfieId must not be null, because comparing it with 0 unboxes it. An empty list, or
            // no matching id, returns null.
            if (selfieId == 0 || reaction.getId().equals(selfieId)) {
                out = reaction;
                break;
            }
        }

        return out;
    }

    public StreamSelfie get(SelfiePosition selfiePosition) {
        return this.get(selfiePosition.getPosition());
    }
}
