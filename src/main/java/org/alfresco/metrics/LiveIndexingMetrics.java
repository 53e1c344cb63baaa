package org.alfresco.metrics;

/**
 * Observability contract for live indexing.
 * 
 * Records timers, a few wall-clock timestamp gauges and per-module outcome counters/summaries
 * identified by a {@code source} tag.
 * 
 */
public interface LiveIndexingMetrics
{

    /**
     * Pre-registers counter/summary instruments for known modules and outcomes so the time
     * series exist at zero until the first event.
     */
    void preRegister();

    /**
     * Increments the counter of received events.
     * @param module One of {@link MetricsConstants#METADATA}, {@link MetricsConstants#PATH},
     *               {@link MetricsConstants#MEDIATION} or {@link MetricsConstants#CONTENT}.
     * @param source One of {@link MetricsConstants#SOURCE_REINDEX} or {@link MetricsConstants#SOURCE_LIVE}
     */
    void received(String module, String source);

    /**
     * Most recent wall-clock epoch seconds at which this module finished indexing a document
     * (max-wins).
     * @param module One of {@link MetricsConstants#METADATA}, {@link MetricsConstants#PATH},
     *               {@link MetricsConstants#MEDIATION} or {@link MetricsConstants#CONTENT}.
     * @param source One of {@link MetricsConstants#SOURCE_REINDEX} or {@link MetricsConstants#SOURCE_LIVE}
     * @param documentTimestampMillis timestamp epochMillis
     */
    void eventNodeLastIndexed(String module, String source, long documentTimestampMillis);

    /**
     * Most recent document timestamp (epoch seconds) of the node received on the event for this
     * module (max-wins).
     * @param module One of {@link MetricsConstants#METADATA}, {@link MetricsConstants#PATH},
     *               {@link MetricsConstants#MEDIATION} or {@link MetricsConstants#CONTENT}.
     * @param source One of {@link MetricsConstants#SOURCE_REINDEX} or {@link MetricsConstants#SOURCE_LIVE}
     * @param documentTimestampMillis The document timestamp in epoch millis.
     */
    void eventNodeTimeStamp(String module, String source, long documentTimestampMillis);

    /**
     * Records the most recent end-to-end indexing lag for a module. {@code lagMillis} is the
     * difference between the index writer acknowledging a write and the message at its source.
     * @param module One of {@link MetricsConstants#METADATA}, {@link MetricsConstants#PATH},
     *               {@link MetricsConstants#MEDIATION} or {@link MetricsConstants#CONTENT}.
     * @param source One of {@link MetricsConstants#SOURCE_REINDEX} or {@link MetricsConstants#SOURCE_LIVE}
     * @param lagMillis The lag in milliseconds.
     */
    void eventLag(String module, String source, long lagMillis);

    /**
     * Most recent reception lag for a module: {@code consumerReceivedAt - messageSentAt}
     * normalised to local-clock millis; see {@link #eventLag}.
     * @param module One of {@link MetricsConstants#METADATA}, {@link MetricsConstants#PATH},
     *               {@link MetricsConstants#MEDIATION} or {@link MetricsConstants#CONTENT}.
     * @param source One of {@link MetricsConstants#SOURCE_REINDEX} or {@link MetricsConstants#SOURCE_LIVE}
     * @param lagMillis The lag in milliseconds.
     */
    void receptionLag(String module, String source, long lagMillis);

    /**
     * Records a successful indexing of {@code module} for the given {@code source},
     * incrementing {@code events} and recording {@code retryCount} into {@code retries}.
     * @param module One of {@link MetricsConstants#METADATA}, {@link MetricsConstants#PATH},
     *               {@link MetricsConstants#MEDIATION} or {@link MetricsConstants#CONTENT}.
     * @param source One of {@link MetricsConstants#SOURCE_REINDEX} or {@link MetricsConstants#SOURCE_LIVE}
     * @param retryCount The number of times the event was retried.
     */
    void eventSuccess(String module, String source, long retryCount);

    /**
     * Records a failed indexing of {@code module} for the given {@code source},
     * incrementing {@code events} and recording {@code retryCount} into {@code retries}.
     * @param module One of {@link MetricsConstants#METADATA}, {@link MetricsConstants#PATH},
     *               {@link MetricsConstants#MEDIATION} or {@link MetricsConstants#CONTENT}.
     * @param source One of {@link MetricsConstants#SOURCE_REINDEX} or {@link MetricsConstants#SOURCE_LIVE}
     * @param retryCount The number of times the event was retried.
     */
    void eventFailure(String module, String source, long retryCount);

    /**
     * Time spent extracting and indexing a content document.
     *
     * @param source one of {@link MetricsConstants#SOURCE_LIVE} or {@link MetricsConstants#SOURCE_REINDEX}
     */
    void recordExtractionTime(String source, long extractionTimeMillis);

    /** Time taken to transform the document text (reply received − request sent). */
    void recordTransformTime(String source, long transformTimeMillis);

    /** Time taken writing the transformed content to the index (index written − reply received). */
    void recordIngestTime(String source, long ingestTimeMillis);
}
