package org.alfresco.metrics;

/**
 * Observability contract for reindexing.
 * 
 * Records the progress and lifecycle of each reindex job, identified by a {@code jobId} tag, and
 * the activity of the continuous reindex. Only the newest jobs keep their series.
 * 
 */
public interface ReindexingMetrics
{

    /**
     * Records the start of a job and sets its status to 1 (running).
     * @param jobId The id of the reindex job.
     * @param startTimeMillis timestamp epochMillis
     */
    void jobStarted(String jobId, long startTimeMillis);

    /**
     * Records the end of a job and sets its status to 2 (completed) or 3 (failed).
     * @param jobId The id of the reindex job.
     * @param endTimeMillis timestamp epochMillis
     * @param success Whether the job completed without failing.
     */
    void jobFinished(String jobId, long endTimeMillis, boolean success);

    /**
     * Increases the counter of nodes read by the job.
     * @param jobId The id of the reindex job.
     * @param count The number of nodes read.
     */
    void nodesRead(String jobId, long count);

    /**
     * Increases the counter of nodes the job filtered out.
     * @param jobId The id of the reindex job.
     * @param count The number of nodes filtered.
     */
    void nodesFiltered(String jobId, long count);

    /**
     * Increases the counter of nodes the job wrote to the index.
     * @param jobId The id of the reindex job.
     * @param count The number of nodes written.
     */
    void nodesWritten(String jobId, long count);

    /**
     * Records one sample of write retries for the job.
     * @param jobId The id of the reindex job.
     * @param retryCount The counting of how much times a write was sent again.
     */
    void writeRetries(String jobId, long retryCount);

    /**
     * Time taken writing one chunk of nodes to the index.
     * @param jobId The id of the reindex job.
     * @param durationMillis The duration in millis.
     */
    void recordChunkWriteTime(String jobId, long durationMillis);

    /**
     * Increments the counter of namespaces the job could not resolve.
     * @param jobId The id of the reindex job.
     */
    void unresolvedNamespace(String jobId);

    /**
     * Most recent activity of the continuous reindex, in epoch seconds (max-wins).
     * @param timestampMillis timestamp epochMillis
     */
    void continuousActivity(long timestampMillis);

    /**
     * Most recent end of a continuous reindex cycle, in epoch seconds (max-wins).
     * @param timestampMillis timestamp epochMillis
     */
    void continuousCycleFinished(long timestampMillis);
}
