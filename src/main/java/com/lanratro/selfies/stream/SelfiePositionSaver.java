package com.lanratro.selfies.stream;

import android.util.LruCache;
import android.util.SparseIntArray;

import com.lanratro.selfies.model.Datastore;
import com.lanratro.selfies.model.SelfieReadState;

/**
 * Class for storing a card's position so that we can return to it later on.
 */
public class SelfiePositionSaver {
    /**
     * Cached in place of a selfie id to stand for the last card of a chain, whose id may not be
     * known yet.
     */
    private static final int END_OF_CHAIN = Integer.MAX_VALUE;
    private final Datastore mDatastore;
    /**
     * Keeps at most 100 parent entries. The least recently used entry is evicted first.
     */
    private LruCache<Integer, Integer> mCardPositions = new LruCache<Integer, Integer>(100);
    private final OnReadListener mListener;
    private SparseIntArray mReadCache = new SparseIntArray();

    public SelfiePositionSaver(Datastore datastore, OnReadListener readListener) {
        mDatastore = datastore;
        mListener = readListener;
    }

    public SelfiePositionSaver(Datastore datastore) {
        this(datastore, null);
    }

    public SelfiePosition getCurrentPosition(SelfieReactions reactions, StreamSelfie selfie) {
        Integer id = mCardPositions.get(selfie.getId());

        // On a miss the datastore value, or 0 when none exists, is cached. The datastore is then
        // not asked again until the entry is evicted.
        if (id == null) {
            id = getReadFromDatastore(selfie);
            mCardPositions.put(selfie.getId(), id);
        }

        StreamSelfie selfiePos = reactions.getBySelfieId(id);
        // END_OF_CHAIN stands for the last reaction. Any other id not found among the reactions,
        // including 0, falls back to position 0.
        if (selfiePos == null && id == END_OF_CHAIN && !reactions.isEmpty()) {
            selfiePos = reactions.get(reactions.size() - 1);
        }
        return (selfiePos == null) ? new SelfiePosition(selfie) : new SelfiePosition(reactions, selfiePos);
    }

    private Integer getReadFromDatastore(StreamSelfie selfie) {
        int id = 0;

        try {
            SelfieReadState read = mDatastore.find(SelfieReadState.class, selfie.getParentId().intValue());
            id = read.getId();
        } catch (Datastore.ModelNotFound modelNotFound) {
            // No model exists, id will be 0
        }

        return id;
    }

    public void setCurrentPosition(int parentId, int selfieId) {
        mCardPositions.put(parentId, selfieId);
    }

    /**
     * @param chainId parent id of the card to move to the end of the cards
     */
    public void setCurrentPositionToEnd(int chainId) {
        if (mCardPositions.get(chainId) != null) {
            // Only a cached entry is changed. Without one, the datastore value is used later.
            mCardPositions.put(chainId, END_OF_CHAIN);
        }
    }

    /**
     * Marks a selfie as read and saves the state to the model
     * @param selfie selfie that has been read
     */
    public void markAsRead(StreamSelfie selfie) {
        // The in-memory position follows every read, including older selfies. The stored read
        // state only moves forward.
        setCurrentPosition(selfie.getParentId(), selfie.getId());

        if (mListener != null) {
            mListener.onReadSelfie(selfie);
        }

        // The stored state is read first, so an older selfie never overwrites a newer one saved
        // before a restart.
        if (mReadCache.indexOfKey(selfie.getParentId()) == -1) {
            mReadCache.put(selfie.getParentId(), getLastReadFromDatabase(selfie));
        }
        if (mReadCache.get(selfie.getParentId()) < selfie.getId()) {
            // We only want to store the last read state if the current selfie is newer than the one
            // already stored for this parent.
            mReadCache.put(selfie.getParentId(), selfie.getId());
            // Writing only newer ids means scrolling back never lowers the saved read state.
            saveLastReadToDatabase(selfie);
        }
    }

    private void saveLastReadToDatabase(StreamSelfie selfie) {
        SelfieReadState read = mDatastore.findOrCreate(
                SelfieReadState.class, // type
                "selfie_parent_id", // column name
                selfie.getParentId().toString() // column value
        );

        read.setSelfieId(selfie.getId());
        read.setParentId(selfie.getParentId());
        read.save();
    }

    public Integer getLastRead(StreamSelfie selfie, SelfieReactions reactions) {
        Integer readId;

        if (mReadCache.indexOfKey(selfie.getParentId()) == -1) {
            // No value was found for the current selfie in cache, look in model
            readId = getLastReadFromDatabase(selfie);
            // The database result is cached even when it is -1, so a parent that was never opened
            // does not hit the database again.
            mReadCache.put(selfie.getParentId(), readId);
        } else {
            // Found a stored position
            readId = mReadCache.get(selfie.getParentId());
        }

        if (readId == -1) {
            // No value was stored for the selfie parent
            return -1;
        }

        Integer compareSelfieId;
        // With ids 10, 20, 30, a read id of 20 gives 1, 25 gives 1, 5 gives 0, and 35 falls
        // through to the last position, 2.
        for (int i = 0; i < reactions.size(); i++) {
            compareSelfieId = reactions.get(i).getId();

            if (readId.equals(compareSelfieId)) {
                return i; // Exact match found
            } else if (readId < compareSelfieId) {
                // We've passed the last read position, return previous position
                return Math.max(0, i - 1);
            }
        }

        // No reaction is newer than the last read one
        return Math.max(0, reactions.size() - 1);
    }

    private Integer getLastReadFromDatabase(StreamSelfie selfie) {
        // -1 marks "never opened" here, unlike the 0 default in getReadFromDatastore.
        int id = -1;

        try {
            SelfieReadState read = mDatastore.find(SelfieReadState.class, selfie.getParentId().intValue());
            id = read.getId();
        } catch (Datastore.ModelNotFound modelNotFound) {
            // User has never opened the selfie
        }

        return id;
    }

    public interface OnReadListener {
        void onReadSelfie(StreamSelfie selfie);
    }
}
