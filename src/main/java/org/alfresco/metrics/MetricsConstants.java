/*
 * Holds the string constants for the metrics package: meter names, tag keys, module and source tag
 * values, and property names for values carried on events. DefaultLiveIndexingMetrics builds every
 * live-indexing meter from these names and tags. MetricsBeansConfig uses the module values in its
 * default pre-register list.
 */
package org.alfresco.metrics;

public final class MetricsConstants
{

    // metrics names
    // Dotted names follow the Micrometer convention, and each registry converts them to its own
    // format.
    public static final String RECEIVED_METRIC = "alfresco.live.indexing.received";
    /**
     * Events and retries share one tag set of module, source and outcome, so each events counter
     * has a matching retries summary.
     */
    public static final String EVENTS_METRIC = "alfresco.live.indexing.events";
    public static final String RETRIES_METRIC = "alfresco.live.indexing.retries";
    /**
     * Both lag metrics are gauges reported in seconds, although callers pass milliseconds.
     */
    public static final String LAG_METRIC = "alfresco.live.indexing.lag";
    public static final String RECEPTION_LAG_METRIC = "alfresco.live.indexing.reception.lag";
    /**
     * The three content timing names are tagged by source only, not by module.
     */
    public static final String EXTRACTION_TIME_METRIC = "alfresco.indexing.content.extraction";
    public static final String EXTRACTION_TRANSFORM_METRIC = "alfresco.indexing.content.extraction.transform";
    public static final String EXTRACTION_INGEST_METRIC = "alfresco.indexing.content.extraction.ingest";
    /**
     * These timestamp gauges hold epoch seconds and only ever increase.
     */
    public static final String LAST_INDEXED_TIMESTAMP_METRIC = "alfresco.indexing.last.indexed.timestamp";
    public static final String LAST_RECEIVED_TIMESTAMP_METRIC = "alfresco.indexing.last.received.timestamp";

    // Reindex
    public static final String REINDEX_READ_METRIC = "alfresco.reindex.read";
    /**
     * Reindex meter names; DefaultLiveIndexingMetrics reads none of them.
     */
    public static final String REINDEX_FILTERED_METRIC = "alfresco.reindex.filtered";
    public static final String REINDEX_WRITE_METRIC = "alfresco.reindex.write";
    public static final String REINDEX_RETRIES_METRIC = "alfresco.reindex.retries";
    public static final String REINDEX_JOB_START_TIME = "alfresco.reindex.job.start.time";
    public static final String REINDEX_JOB_END_TIME = "alfresco.reindex.job.end.time";
    public static final String REINDEX_JOB_STATUS = "alfresco.reindex.job.status";
    public static final String REINDEX_CHUNK_WRITE_DURATION_METRIC = "alfresco.reindex.chunk.write.duration";
    public static final String UNRESOLVED_NAMESPACE_METRIC = "alfresco.reindex.namespace.unresolved";
    public static final String REINDEX_LAST_ACTIVITY_TIME = "alfresco.reindex.continuous.last.activity.timestamp";
    public static final String REINDEX_LAST_CYCLE_END_TIME = "alfresco.reindex.continuous.last.cycle.finished.timestamp";

    // Modules
    // Module values are used as tag values and also in the default of the pre-register property in
    // MetricsBeansConfig.
    public static final String METADATA = "metadata";
    public static final String CONTENT = "content";
    public static final String PATH = "path";
    public static final String MEDIATION = "mediation";

    // tags
    public static final String MODULE_TAG = "module";
    public static final String OUTCOME_TAG = "outcome";
    public static final String SOURCE_TAG = "source";
    /**
     * Tag key for a job identifier; no meter in DefaultLiveIndexingMetrics uses it.
     */
    public static final String JOB_ID_TAG = "jobId";

    // values
    public static final String OUTCOME_SUCCESS = "success";
    public static final String OUTCOME_FAILURE = "failure";
    /**
     * Source tag values; preRegister creates series only for SOURCE_LIVE.
     */
    public static final String SOURCE_LIVE = "live-index";
    public static final String SOURCE_REINDEX = "re-index";

    // Event property names
    // Property names for values carried on events, such as the source, the retry count and the
    // timestamps between which lag and timing intervals are measured.
    public static final String SOURCE_PROPERTY = "alfresco.indexing.source";
    public static final String RETRY_COUNT_PROPERTY = "alfresco.retryCount";
    public static final String EVENT_TIMESTAMP_PROPERTY = "alfresco.indexing.eventTimestamp";
    /**
     * Transform time is the reply timestamp minus the sent timestamp. Ingest time is the
     * index-written timestamp minus the reply timestamp, matching the recording methods' contract.
     */
    public static final String TRANSFORM_SENT_TIMESTAMP_PROPERTY = "alfresco.indexing.transformSentTimestamp";
    public static final String TRANSFORM_REPLY_TS_PROPERTY = "alfresco.indexing.transformReplyReceivedTimestamp";
    public static final String INDEX_WRITTEN_TS_PROPERTY = "alfresco.indexing.indexWrittenTimestamp";

    /**
     * A private constructor with no other creation path, so the class is never instantiated.
     */
    private MetricsConstants()
    {
    }
}
