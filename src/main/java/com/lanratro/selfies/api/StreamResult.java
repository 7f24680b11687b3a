package com.lanratro.selfies.api;

public class StreamResult {
    public final int newSelfies;
    public final int totalSelfies;
    public final int updatedSelfies;

    public StreamResult(int newCount, int updatedCount, int totalCount) {
        newSelfies = newCount;
        totalSelfies = totalCount;
        updatedSelfies = updatedCount;
    }

    /**
     * Return true if more than nine Selfies were received.
     *
     * @return true if total Selfies > 9
     */
    public boolean indicatesStaleContent() {
        // Exactly 9 gives false and 10 or more gives true. StreamReloadParser clears stale flags
        // only when this is false.
        return totalSelfies > 9;
    }

    @Override
    public String toString() {
        return "StreamResult new:" + newSelfies + " updated:" + updatedSelfies + " total:" + totalSelfies;
    }
}
