package com.alvavia.xpush.gcm.server;

import java.util.Collections;
import java.util.List;

/**
 * Result of a GCM message sent to several registration ids.
 * The results are in the same order as the registration ids of the request.
 */
public final class MulticastResult {

    private final long multicastId;
    private final int success;
    private final int failure;
    private final int canonicalIds;
    private final List<Result> results;

    MulticastResult(long multicastId, int success, int failure, int canonicalIds, List<Result> results) {
        this.multicastId = multicastId;
        this.success = success;
        this.failure = failure;
        this.canonicalIds = canonicalIds;
        this.results = Collections.unmodifiableList(results);
    }

    /**
     * Gets the results of each individual message, which is immutable.
     */
    public List<Result> getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "MulticastResult(multicast_id=" + multicastId + ", total=" + results.size() + ", success=" + success
                + ", failure=" + failure + ", canonical_ids=" + canonicalIds + ", results: " + results + ")";
    }
}
