/*
 * Runs ReindexingMetrics through TestHost and checks the series left in the host registry. It
 * covers a full job's counters, summary, timer and epoch-second gauges, and the status codes of a
 * failed job. It also covers the max-wins continuous gauges and the eviction of older jobs once
 * more than the retained-jobs setting are known.
 */
package org.alfresco.metrics;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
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
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReindexingMetricsTest
{

    @Test
    void jobFromStartToFinish()
    {
        try (var context = TestHost.start())
        {
            final var metrics = context.getBean(ReindexingMetrics.class);
            final var registry = context.getBean(MeterRegistry.class);
            // The 10_500 ms start is stored as 10 seconds after truncation, and the 20_000 ms end
            // as 20.
            metrics.jobStarted("job-1", 10_500L);
            metrics.nodesRead("job-1", 100);
            // Counters accumulate: 100 + 20 = 120 nodes read.
            metrics.nodesRead("job-1", 20);
            metrics.nodesFiltered("job-1", 5);
            metrics.nodesWritten("job-1", 115);
            metrics.writeRetries("job-1", 2);
            // Each call is one summary sample, so 2 and 0 give count 2 and total 2.
            metrics.writeRetries("job-1", 0);
            metrics.recordChunkWriteTime("job-1", 250L);
            // The negative duration is kept as a zero sample, so the count is 2 and the total
            // stays 250 ms.
            metrics.recordChunkWriteTime("job-1", -40L);
            metrics.unresolvedNamespace("job-1");
            metrics.jobFinished("job-1", 20_000L, true);

            assertEquals(120.0, registry.get(REINDEX_READ_METRIC).tag(JOB_ID_TAG, "job-1").counter().count());
            assertEquals(5.0, registry.get(REINDEX_FILTERED_METRIC).tag(JOB_ID_TAG, "job-1").counter().count());
            assertEquals(115.0, registry.get(REINDEX_WRITE_METRIC).tag(JOB_ID_TAG, "job-1").counter().count());
            assertEquals(1.0, registry.get(UNRESOLVED_NAMESPACE_METRIC).tag(JOB_ID_TAG, "job-1").counter().count());
            final var retries = registry.get(REINDEX_RETRIES_METRIC).tag(JOB_ID_TAG, "job-1").summary();
            assertEquals(2, retries.count());
            assertEquals(2.0, retries.totalAmount());
            final var chunks = registry.get(REINDEX_CHUNK_WRITE_DURATION_METRIC).tag(JOB_ID_TAG, "job-1").timer();
            assertEquals(2, chunks.count());
            assertEquals(250.0, chunks.totalTime(MILLISECONDS));
            assertEquals(10.0, registry.get(REINDEX_JOB_START_TIME).tag(JOB_ID_TAG, "job-1").gauge().value());
            assertEquals(20.0, registry.get(REINDEX_JOB_END_TIME).tag(JOB_ID_TAG, "job-1").gauge().value());
            assertEquals(2.0, registry.get(REINDEX_JOB_STATUS).tag(JOB_ID_TAG, "job-1").gauge().value());
        }
    }

    @Test
    void statusIsRunningThenFailed()
    {
        try (var context = TestHost.start())
        {
            final var metrics = context.getBean(ReindexingMetrics.class);
            final var status = context.getBean(MeterRegistry.class).get(REINDEX_JOB_STATUS);
            metrics.jobStarted("job-1", 0L);
            assertEquals(1.0, status.tag(JOB_ID_TAG, "job-1").gauge().value());
            // A failed finish overwrites the running status 1 in the same gauge with 3.
            metrics.jobFinished("job-1", 0L, false);
            assertEquals(3.0, status.tag(JOB_ID_TAG, "job-1").gauge().value());
        }
    }

    @Test
    void continuousTimestampsKeepTheGreatest()
    {
        try (var context = TestHost.start())
        {
            final var metrics = context.getBean(ReindexingMetrics.class);
            final var registry = context.getBean(MeterRegistry.class);
            // Lower values after higher ones do not lower the gauges: 30_000 then 10_000 shows 30,
            // and 20_000 then 5_000 shows 20.
            metrics.continuousActivity(30_000L);
            metrics.continuousActivity(10_000L);
            metrics.continuousCycleFinished(20_000L);
            metrics.continuousCycleFinished(5_000L);

            assertEquals(30.0, registry.get(REINDEX_LAST_ACTIVITY_TIME).gauge().value());
            assertEquals(20.0, registry.get(REINDEX_LAST_CYCLE_END_TIME).gauge().value());
        }
    }

    @Test
    void onlyTheNewestJobsKeepTheirSeries()
    {
        // With a limit of two, only the two most recently first-seen jobs keep their meters.
        try (var context = TestHost.start("--alfresco.metrics.reindex.max-retained-jobs=2"))
        {
            final var metrics = context.getBean(ReindexingMetrics.class);
            final var registry = context.getBean(MeterRegistry.class);
            metrics.jobStarted("job-1", 0L);
            metrics.nodesRead("job-1", 1);
            metrics.nodesFiltered("job-1", 1);
            metrics.nodesWritten("job-1", 1);
            metrics.writeRetries("job-1", 1);
            metrics.recordChunkWriteTime("job-1", 1L);
            metrics.unresolvedNamespace("job-1");
            // job-1 touches every per-job metric, so the check below shows all of them are
            // removed, not only the gauges.
            metrics.jobFinished("job-1", 0L, true);
            metrics.nodesRead("job-2", 1);
            // job-3 is the third job seen, so job-1, the oldest, is evicted. job-2 keeps its
            // counter even though it never started.
            metrics.jobStarted("job-3", 0L);
            assertEquals(Set.of("job-2", "job-3"), jobIds(registry));

            // A dropped job that comes back counts as new, with its gauges registered again.
            metrics.jobStarted("job-1", 40_000L);
            // job-1 returns as a new job and evicts job-2, now the oldest, leaving job-3 and
            // job-1.
            assertEquals(Set.of("job-3", "job-1"), jobIds(registry));
            // The start gauge is registered again and shows 40, from 40_000 ms.
            assertEquals(40.0, registry.get(REINDEX_JOB_START_TIME).tag(JOB_ID_TAG, "job-1").gauge().value());
        }
    }

    /**
     * Collects the jobId tag of every meter in the registry; only per-job meters exist in this
     * test, so the set names the retained jobs.
     */
    private static Set<String> jobIds(MeterRegistry registry)
    {
        return registry.getMeters().stream()
                       .map(meter -> meter.getId().getTag(JOB_ID_TAG))
                       .collect(Collectors.toSet());
    }
}
