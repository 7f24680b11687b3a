package com.lanratro.selfies.stream;

/**
 * Identifies a card by selfie id and adapter position. The react card after all reactions uses id
 * -1.
 */
public class SelfiePosition {
    private static final int REACT_CARD = -1;

    private int mSelfieId;
    private int mPosition;
    private int mTotal;

    /**
     * Position 0 with mTotal left at 0.
     */
    public SelfiePosition(StreamSelfie selfie) {
        mPosition = 0;
        mSelfieId = selfie.getId();
    }

    public SelfiePosition(SelfieReactions selfieReactions, int position) {
        // mPosition keeps the given value even when the id lookup below falls back to index 0. For
        // 5 reactions, position 7 keeps 7 but takes the id of reaction 0.
        mPosition = position;
        mTotal = selfieReactions.size();

        // position equal to size passes through and becomes the react card.
        if (position > selfieReactions.size() || position < 0) {
            position = 0;
        }

        if (position < selfieReactions.size()) {
            mSelfieId = selfieReactions.get(position).getId();
        } else {
            mSelfieId = REACT_CARD;
        }
    }

    /**
     * Get the adapter position of the selfie from the given reactions
     *
     * @param reactions StreamSelfies list for the chain selfie given
     * @param selfie    selfie for getting adapter position for
     */
    public SelfiePosition(SelfieReactions reactions, StreamSelfie selfie) {
        mTotal = reactions.size();
        mSelfieId = selfie.getId();

        boolean found = false;
        for (int i = 0; i < reactions.size(); i++) {
            // With ids ascending, this picks the first reaction at or after the selfie. Ids 10,
            // 20, 30 and selfie 25 give position 2.
            if (selfie.getId() <= reactions.get(i).getId()) {
                mPosition = i;
                found = true;
                break;
            }
        }

        if (!found) {
            // Use the last card if current card not found
            mPosition = Math.max(0, reactions.size() - 1);
        }
    }

    public boolean isReaction() {
        return mSelfieId == REACT_CARD;
    }

    public void setReaction() {
        mSelfieId = REACT_CARD;
        mPosition = mTotal;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getSelfieId() {
        return mSelfieId;
    }

    /**
     * Get the position of where the current SelfiePosition should be displayed
     *
     * @return integer adapter position
     */
    public int getSavePosition() {
        // The react card is saved as the last reaction, so 4 reactions give 3. Zero reactions give
        // -1.
        return isReaction() ? mTotal - 1 : mPosition;
    }

    /**
     * Get the next card that should be displayed after this one is removed. This is usually the
     * one beneath the current card in the adapter.
     *
     * @param reactions current full list of reactions
     * @param position  position to be removed
     * @return next StreamSelfie position
     */
    public SelfiePosition getNextAfterRemoving(SelfieReactions reactions, int position) {
        if (position > reactions.size() || position < 0) {
            throw new IllegalArgumentException("Position outside of reaction size");
        }

        SelfieReactions newReactions = (SelfieReactions) reactions.clone();
        newReactions.remove(position);

        // Removing the first card lands on the new first card. Otherwise it lands on the card
        // before, so removing 3 gives 2.
        return position == 0 ? new SelfiePosition(newReactions, 0) :
                new SelfiePosition(newReactions, position - 1);
    }

    @Override
    public String toString() {
        // For example "-1@4" for a react card after four reactions.
        return mSelfieId + "@" + mPosition;
    }
}
