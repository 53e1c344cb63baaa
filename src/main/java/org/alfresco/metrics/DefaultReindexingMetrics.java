/*
 * Records reindex job progress into a Micrometer registry. Each job gets counters, a retries
 * summary and a chunk timer, all created on demand with a jobId tag, plus gauges backed by
 * AtomicLong values kept in jobGauges. Two untagged gauges track continuous reindexing. Every
 * per-job call first goes through retain under the jobGauges lock, which records the job in
 * first-seen order. When more than maxRetainedJobs jobs are known, retain removes every meter of
 * the oldest job from the registry. Gauges hold epoch seconds or status codes, and the continuous
 * timestamps only move forward.
 */
package org.alfresco.metrics;

import static org.alfresco.metrics.MetricsConstants.JOB_ID_TAG;
import static org.alfresco.metrics.MetricsConstants.REINDEX_CHUNK_WRITE_DURATION_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_FILTERED_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_JOB_END_TIME;
import static org.alfresco.metrics.MetricsConstants.REINDEX_JOB_START_TIME;
import static org.alfresco.metrics.MetricsConstants.REINDEX_JOB_STATUS;
import static org.alfresco.metrics.MetricsConstants.REINDEX_LAST_ACTIVITY_TIME;
import static org.alfresco.metrics.MetricsConstants.REINDEX_LAST_CYCLE_END_TIME;
import static org.alfresco.metrics.MetricsConstants.REINDEX_READ_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_RETRIES_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_WRITE_METRIC;
import static org.alfresco.metrics.MetricsConstants.UNRESOLVED_NAMESPACE_METRIC;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Default implementation of {@link ReindexingMetrics}. Uses Micrometer for metrics collection.
 */
class DefaultReindexingMetrics implements ReindexingMetrics
{

    /**
     * Codes stored in the per-job status gauge. jobStarted writes 1 and jobFinished overwrites the
     * same gauge with 2 or 3, so the gauge shows whichever call came last.
     */
    private static final long STATUS_RUNNING = 1L;
    private static final long STATUS_COMPLETED = 2L;
    private static final long STATUS_FAILED = 3L;
    private static final String STATUS_DESCRIPTION = "Reindex job status: 1 running, 2 completed, 3 failed";

    /**
     * Every meter that carries the jobId tag. All of them are removed when a job is dropped.
     */
    private static final List<String> JOB_METRICS = List.of(REINDEX_READ_METRIC, REINDEX_FILTERED_METRIC,
            REINDEX_WRITE_METRIC, REINDEX_RETRIES_METRIC, REINDEX_JOB_START_TIME, REINDEX_JOB_END_TIME,
            REINDEX_JOB_STATUS, REINDEX_CHUNK_WRITE_DURATION_METRIC, UNRESOLVED_NAMESPACE_METRIC);

    private final MeterRegistry registry;
    /**
     * Upper bound on the number of jobs kept in jobGauges; retain checks it after each new job is
     * added.
     */
    private final int maxRetainedJobs;

    /**
     * Gauge values per job, keyed by metric name. Insertion order is the order in which jobs were
     * first seen, so the first entry is the oldest job. Guarded by itself.
     */
    private final Map<String, Map<String, AtomicLong>> jobGauges = new LinkedHashMap<>();
    /**
     * One AtomicLong per continuous metric name, created once through computeIfAbsent. The map is
     * concurrent because the continuous methods never take the jobGauges lock.
     */
    private final Map<String, AtomicLong> continuousTimestamps = new ConcurrentHashMap<>();

    DefaultReindexingMetrics(MeterRegistry registry, int maxRetainedJobs)
    {
        this.registry = registry;
        this.maxRetainedJobs = maxRetainedJobs;
    }

    @Override
    public void jobStarted(String jobId, long startTimeMillis)
    {
        // Integer division truncates to whole seconds, e.g. 10_500 ms becomes 10.
        jobGauge(jobId, REINDEX_JOB_START_TIME, "Wall-clock epoch seconds when the reindex job started")
                .set(startTimeMillis / 1000L);
        jobGauge(jobId, REINDEX_JOB_STATUS, STATUS_DESCRIPTION)
                .set(STATUS_RUNNING);
    }

    @Override
    public void jobFinished(String jobId, long endTimeMillis, boolean success)
    {
        jobGauge(jobId, REINDEX_JOB_END_TIME, "Wall-clock epoch seconds when the reindex job finished")
                .set(endTimeMillis / 1000L);
        // The status gauge is looked up by metric name in the job's map, so this overwrites the
        // value jobStarted set rather than registering a second gauge. If jobStarted was never
        // called, the gauge is registered here.
        jobGauge(jobId, REINDEX_JOB_STATUS, STATUS_DESCRIPTION)
                .set(success ? STATUS_COMPLETED : STATUS_FAILED);
    }

    @Override
    public void nodesRead(String jobId, long count)
    {
        // jobTags runs retain first, so a new job may evict the oldest one before this counter is
        // created. The registry returns the existing counter for the same name and tags, so
        // repeated calls add up: 100 then 20 gives 120.
        registry.counter(REINDEX_READ_METRIC, jobTags(jobId)).increment(count);
    }

    @Override
    public void nodesFiltered(String jobId, long count)
    {
        registry.counter(REINDEX_FILTERED_METRIC, jobTags(jobId)).increment(count);
    }

    @Override
    public void nodesWritten(String jobId, long count)
    {
        registry.counter(REINDEX_WRITE_METRIC, jobTags(jobId)).increment(count);
    }

    @Override
    public void writeRetries(String jobId, long retryCount)
    {
        // One sample a call, as in the live retries summary.
        registry.summary(REINDEX_RETRIES_METRIC, jobTags(jobId)).record(retryCount);
    }

    @Override
    public void recordChunkWriteTime(String jobId, long durationMillis)
    {
        // Negative durations are clamped to zero, as in the live timers.
        registry.timer(REINDEX_CHUNK_WRITE_DURATION_METRIC, jobTags(jobId))
                .record(Duration.ofMillis(Math.max(0L, durationMillis)));
    }

    @Override
    public void unresolvedNamespace(String jobId)
    {
        registry.counter(UNRESOLVED_NAMESPACE_METRIC, jobTags(jobId)).increment();
    }

    @Override
    public void continuousActivity(long timestampMillis)
    {
        continuousTimestamp(REINDEX_LAST_ACTIVITY_TIME,
                "Wall-clock epoch seconds of the most recent continuous reindex activity", timestampMillis);
    }

    @Override
    public void continuousCycleFinished(long timestampMillis)
    {
        continuousTimestamp(REINDEX_LAST_CYCLE_END_TIME,
                "Wall-clock epoch seconds when the most recent continuous reindex cycle finished", timestampMillis);
    }

    /**
     * Shared by both continuous methods. It keeps one gauge per name without a jobId tag, so these
     * gauges never take part in job eviction.
     */
    private void continuousTimestamp(String metricName, String description, long timestampMillis)
    {
        // The map keeps a strong reference to the AtomicLong, because the gauge holds it weakly.
        AtomicLong gaugeValue = continuousTimestamps.computeIfAbsent(metricName, name -> {
            // Starts at zero; the real value is applied by accumulateAndGet right after
            // registration.
            AtomicLong value = new AtomicLong(0L);
            Gauge.builder(name, value, AtomicLong::doubleValue)
                 .description(description)
                 .register(registry);
            return value;
        });
        // Max-wins, as for the live timestamp gauges.
        gaugeValue.accumulateAndGet(timestampMillis / 1000L, Math::max);
    }

    /**
     * Returns the job's value for one gauge metric, registering the gauge with the jobId tag on
     * first use. The description only takes effect on that first registration.
     */
    private AtomicLong jobGauge(String jobId, String metricName, String description)
    {
        // retain and the lookup must run together under this lock, because jobGauges is a plain
        // LinkedHashMap and eviction iterates it.
        synchronized (jobGauges)
        {
            // Registration happens inside computeIfAbsent and the lock, so concurrent callers for
            // the same job and metric share one AtomicLong and one gauge.
            return retain(jobId).computeIfAbsent(metricName, name -> {
                AtomicLong value = new AtomicLong(0L);
                Gauge.builder(name, value, AtomicLong::doubleValue)
                     .tag(JOB_ID_TAG, jobId)
                     .description(description)
                     .register(registry);
                return value;
            });
        }
    }

    /**
     * Used by the counter, summary and timer methods. It only registers the job for retention and
     * builds the tag, leaving meter creation to the registry.
     */
    private Tags jobTags(String jobId)
    {
        synchronized (jobGauges)
        {
            retain(jobId);
        }
        // Building the tags needs no lock because it reads only the argument.
        return Tags.of(JOB_ID_TAG, jobId);
    }

    /**
     * A job counts from the first call with its id. When that makes more jobs than the setting, the
     * oldest job's meters are removed from the registry and its gauge values are dropped.
     */
    private Map<String, AtomicLong> retain(String jobId)
    {
        var gauges = jobGauges.get(jobId);
        // A known job is only looked up and keeps its place in the order, so the oldest job is the
        // one first seen, not the least recently used.
        if (gauges == null)
        {
            // Holds one AtomicLong per gauge metric of the job, keeping them strongly referenced
            // while the job is retained.
            gauges = new ConcurrentHashMap<>();
            jobGauges.put(jobId, gauges);
            // Example with a setting of 2: job-1 and job-2 are known and job-3 arrives, so the
            // size becomes 3. job-1 is evicted and the loop stops at 2.
            while (jobGauges.size() > maxRetainedJobs)
            {
                // In a LinkedHashMap the first key in insertion order is the oldest job.
                String oldest = jobGauges.keySet().iterator().next();
                for (String metricName : JOB_METRICS)
                {
                    // Finds each per-job meter name matched by the jobId tag and removes those
                    // meters; meters of other jobs with the same name stay.
                    registry.find(metricName).tag(JOB_ID_TAG, oldest).meters().forEach(registry::remove);
                }
                // Dropping the entry releases the AtomicLongs. If the same id appears again it is
                // treated as new, appended at the end and given fresh gauges.
                jobGauges.remove(oldest);
            }
        }
        return gauges;
    }
}
