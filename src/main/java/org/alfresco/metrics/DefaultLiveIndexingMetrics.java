/*
 * Records live-indexing observations as Micrometer meters on a supplied registry, tagged by module
 * and source. Timestamp and lag values live in AtomicLong holders that back gauges. Each gauge is
 * created on the first call for a module and source and cached in a concurrent map, so later calls
 * only update the holder. Outcome counters, retry summaries and content timers are likewise
 * created once per key and then reused, while received counts are looked up in the registry on
 * every call. preRegister can run up front so live-source counters and summaries report zero
 * before any event; the other methods need no set order.
 */
package org.alfresco.metrics;

import static org.alfresco.metrics.MetricsConstants.CONTENT;
import static org.alfresco.metrics.MetricsConstants.EVENTS_METRIC;
import static org.alfresco.metrics.MetricsConstants.EXTRACTION_INGEST_METRIC;
import static org.alfresco.metrics.MetricsConstants.EXTRACTION_TIME_METRIC;
import static org.alfresco.metrics.MetricsConstants.EXTRACTION_TRANSFORM_METRIC;
import static org.alfresco.metrics.MetricsConstants.LAG_METRIC;
import static org.alfresco.metrics.MetricsConstants.LAST_INDEXED_TIMESTAMP_METRIC;
import static org.alfresco.metrics.MetricsConstants.LAST_RECEIVED_TIMESTAMP_METRIC;
import static org.alfresco.metrics.MetricsConstants.MEDIATION;
import static org.alfresco.metrics.MetricsConstants.METADATA;
import static org.alfresco.metrics.MetricsConstants.MODULE_TAG;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_FAILURE;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_SUCCESS;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_TAG;
import static org.alfresco.metrics.MetricsConstants.PATH;
import static org.alfresco.metrics.MetricsConstants.RECEIVED_METRIC;
import static org.alfresco.metrics.MetricsConstants.RECEPTION_LAG_METRIC;
import static org.alfresco.metrics.MetricsConstants.RETRIES_METRIC;
import static org.alfresco.metrics.MetricsConstants.SOURCE_LIVE;
import static org.alfresco.metrics.MetricsConstants.SOURCE_TAG;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Default implementation of {@link LiveIndexingMetrics}. Uses Micrometer for metrics collection.
 */
class DefaultLiveIndexingMetrics implements LiveIndexingMetrics
{

    /**
     * Fallback module list used when the constructor receives null or an empty list.
     */
    static final List<String> DEFAULT_PRE_REGISTERED_MODULES = List.of(CONTENT, METADATA, PATH, MEDIATION);
    /**
     * Both outcomes get an events counter and a retries summary in preRegister, so a module with
     * no failures still shows a zero failure series.
     */
    private static final List<String> PRE_REGISTERED_OUTCOMES = List.of(OUTCOME_SUCCESS, OUTCOME_FAILURE);

    private final MeterRegistry registry;
    /**
     * Fixed after construction: either an immutable copy of the caller's list or the default list.
     */
    private final List<String> preRegisteredModules;

    /**
     * Each gauge map holds the AtomicLong its gauge reads. Micrometer holds gauge state only
     * weakly by default, so this strong reference keeps the gauge reporting. Keys are module + "."
     * + source.
     */
    private final Map<String, AtomicLong> lastIndexedTimestamps = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> lastReceivedTimestamps = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> eventLagMillis = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> receptionLagMillis = new ConcurrentHashMap<>();
    /**
     * Timer maps are keyed by source alone, since the content timers carry only a source tag.
     */
    private final Map<String, Timer> extractionTimers = new ConcurrentHashMap<>();
    private final Map<String, Timer> transformTimers = new ConcurrentHashMap<>();
    private final Map<String, Timer> ingestTimers = new ConcurrentHashMap<>();
    /**
     * Keyed by module, source and outcome plus a suffix, e.g. "content.live-index.success.events";
     * the retries map uses the same prefix ending in ".retries".
     */
    private final Map<String, Counter> eventCounters = new ConcurrentHashMap<>();
    private final Map<String, DistributionSummary> retriesSummaries = new ConcurrentHashMap<>();

    DefaultLiveIndexingMetrics(MeterRegistry registry)
    {
        this(registry, DEFAULT_PRE_REGISTERED_MODULES);
    }

    DefaultLiveIndexingMetrics(MeterRegistry registry, List<String> preRegisteredModules)
    {
        this.registry = registry;
        // A null or empty list falls back to the defaults. Otherwise List.copyOf takes an
        // immutable snapshot, so later changes to the caller's list have no effect; a null element
        // makes it throw NullPointerException.
        this.preRegisteredModules = preRegisteredModules != null && !preRegisteredModules.isEmpty()
                ? List.copyOf(preRegisteredModules)
                : DEFAULT_PRE_REGISTERED_MODULES;
    }

    @Override
    public void preRegister()
    {
        for (String module : preRegisteredModules)
        {
            // Only the live source is pre-registered; reindex-source series appear on their first
            // event.
            final var baseTags = baseTags(module, SOURCE_LIVE);
            // Registering without incrementing creates the meter at zero. Later registry lookups
            // with the same name and tags return this same meter.
            registry.counter(RECEIVED_METRIC, baseTags);
            for (String outcome : PRE_REGISTERED_OUTCOMES)
            {
                var outcomeTags = baseTags.and(OUTCOME_TAG, outcome);
                registry.counter(EVENTS_METRIC, outcomeTags);
                registry.summary(RETRIES_METRIC, outcomeTags);
            }
        }
    }

    @Override
    public void received(String module, String source)
    {
        // No local cache here: the registry resolves the existing counter by name and tags on
        // every call.
        registry.counter(RECEIVED_METRIC, baseTags(module, source)).increment();
    }

    @Override
    public void eventNodeLastIndexed(String module, String source, long documentTimestampMillis)
    {
        String key = module + "." + source;
        // Integer division truncates toward zero, so 12999 ms gives 12 seconds.
        long epochSeconds = documentTimestampMillis / 1000L;

        // The gauge is registered only inside computeIfAbsent, so each module and source pair gets
        // at most one gauge, even when first calls race.
        AtomicLong gaugeValue = lastIndexedTimestamps.computeIfAbsent(key, k -> {
            AtomicLong value = new AtomicLong(0L);
            Gauge.builder(LAST_INDEXED_TIMESTAMP_METRIC, value, AtomicLong::doubleValue)
                 .tags(MODULE_TAG, module,
                       SOURCE_TAG, source)
                 .description("Wall-clock epoch seconds when the most recent document was successfully indexed")
                 .register(registry);
            return value;
        });

        // Max-wins: a call with 10 seconds after one with 15 leaves the gauge at 15, so
        // out-of-order events cannot move it backwards. Because the holder starts at 0, negative
        // timestamps never show.
        gaugeValue.accumulateAndGet(epochSeconds, Math::max);
    }

    @Override
    public void eventNodeTimeStamp(String module, String source, long documentTimestampMillis)
    {
        String metricKey = module + "." + source;
        long epochSeconds = documentTimestampMillis / 1000L;

        AtomicLong gaugeValue = lastReceivedTimestamps.computeIfAbsent(metricKey, key -> {
            AtomicLong value = new AtomicLong(0L);
            Gauge.builder(LAST_RECEIVED_TIMESTAMP_METRIC, value, AtomicLong::doubleValue)
                 .tags(MODULE_TAG, module,
                       SOURCE_TAG, source)
                 .description("Document timestamp (epoch seconds) of the most recently received document")
                 .register(registry);
            return value;
        });

        // Same max-wins update as the indexed gauge, but on a separate map and metric, so received
        // and indexed timestamps for the same key move independently.
        gaugeValue.accumulateAndGet(epochSeconds, Math::max);
    }

    @Override
    public void eventLag(String module, String source, long lagMillis)
    {
        recordLagGauge(eventLagMillis, LAG_METRIC,
                "Most recent end-to-end indexing lag for this module "
                        + "(event produced -> document indexed). Holds the last observed value when idle.",
                module, source, lagMillis);
    }

    @Override
    public void receptionLag(String module, String source, long lagMillis)
    {
        recordLagGauge(receptionLagMillis, RECEPTION_LAG_METRIC,
                "Most recent reception lag for this module "
                        + "(event produced -> received by the live indexing consumer). Holds the last observed "
                        + "value when idle.",
                module, source, lagMillis);
    }

    private void recordLagGauge(
            Map<String, AtomicLong> holders,
            String metricName,
            String description,
            String module,
            String source,
            long lagMillis)
    {
        String key = module + "." + source;
        AtomicLong holder = holders.computeIfAbsent(key, k -> {
            AtomicLong value = new AtomicLong(0L);
            // The holder stores milliseconds and the gauge divides on each read, so a lag of 2500
            // ms is reported as 2.5 seconds.
            Gauge.builder(metricName, value, v -> v.doubleValue() / 1000.0)
                 .tags(MODULE_TAG, module, SOURCE_TAG, source)
                 .baseUnit("seconds")
                 .description(description)
                 .register(registry);
            return value;
        });
        // Plain set, not max: the gauge shows the latest lag even when it is lower, and any
        // negative lag is stored as 0.
        holder.set(Math.max(0L, lagMillis));
    }

    @Override
    public void eventSuccess(String module, String source, long retryCount)
    {
        recordOutcome(module, source, OUTCOME_SUCCESS, retryCount);
    }

    @Override
    public void eventFailure(String module, String source, long retryCount)
    {
        recordOutcome(module, source, OUTCOME_FAILURE, retryCount);
    }

    private void recordOutcome(String module, String source, String outcome, long retryCount)
    {
        // Keys mirror the tag set, so exactly one counter and one summary exist per module, source
        // and outcome.
        String counterKey = module + "." + source + "." + outcome + ".events";
        String summaryKey = module + "." + source + "." + outcome + ".retries";
        Tags tags = baseTags(module, source).and(OUTCOME_TAG, outcome);

        // For live-source keys this resolves to the meter created by preRegister, because the
        // registry returns the existing meter with the same name and tags.
        Counter counter = eventCounters.computeIfAbsent(counterKey,
                k -> registry.counter(EVENTS_METRIC, tags));
        counter.increment();

        DistributionSummary summary = retriesSummaries.computeIfAbsent(summaryKey,
                k -> registry.summary(RETRIES_METRIC, tags));
        // Every outcome records its retry count, including 0, so the summary's count tracks the
        // events counter for the same tags.
        summary.record(retryCount);
    }

    @Override
    public void recordExtractionTime(String source, long extractionTimeMillis)
    {
        // Percentiles 0.5, 0.9 and 0.99 are computed in the client and published as extra series
        // for each source.
        Timer timer = extractionTimers.computeIfAbsent(source, k ->
                Timer.builder(EXTRACTION_TIME_METRIC)
                        .tags(SOURCE_TAG, source)
                        .publishPercentiles(0.5, 0.9, 0.99)
                        .register(registry));
        // Negative durations are clamped to zero before recording.
        timer.record(Duration.ofMillis(Math.max(0L, extractionTimeMillis)));
    }

    @Override
    public void recordTransformTime(String source, long transformTimeMillis)
    {
        Timer timer = transformTimers.computeIfAbsent(source, k ->
                Timer.builder(EXTRACTION_TRANSFORM_METRIC)
                        .tags(SOURCE_TAG, source)
                        .publishPercentiles(0.5, 0.9, 0.99)
                        .register(registry));
        // Same pattern as the extraction timer: one timer per source, with negative input recorded
        // as zero.
        timer.record(Duration.ofMillis(Math.max(0L, transformTimeMillis)));
    }

    @Override
    public void recordIngestTime(String source, long ingestTimeMillis)
    {
        Timer timer = ingestTimers.computeIfAbsent(source, k ->
                Timer.builder(EXTRACTION_INGEST_METRIC)
                        .tags(SOURCE_TAG, source)
                        .publishPercentiles(0.5, 0.9, 0.99)
                        .register(registry));
        // Same pattern again for ingest: one timer per source, with negative input recorded as
        // zero.
        timer.record(Duration.ofMillis(Math.max(0L, ingestTimeMillis)));
    }

    private Tags baseTags(String module, String source)
    {
        // Module and source are the tag keys shared by every meter here except the content timers,
        // which use source only.
        return Tags.of(MODULE_TAG, module, SOURCE_TAG, source);
    }
}
