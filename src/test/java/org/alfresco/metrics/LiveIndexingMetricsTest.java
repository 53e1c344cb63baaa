/*
 * Exercises LiveIndexingMetrics against a fresh host context per test and reads results back from
 * the host's MeterRegistry by metric name plus module and source tags. The tests cover counts per
 * module and source, greatest-wins timestamp gauges and last-value lag gauges that never drop
 * below zero. They also cover event outcome counters and retry summaries after pre-registration,
 * and content timers per source.
 */
package org.alfresco.metrics;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.alfresco.metrics.MetricsConstants.CONTENT;
import static org.alfresco.metrics.MetricsConstants.EVENTS_METRIC;
import static org.alfresco.metrics.MetricsConstants.EXTRACTION_INGEST_METRIC;
import static org.alfresco.metrics.MetricsConstants.EXTRACTION_TIME_METRIC;
import static org.alfresco.metrics.MetricsConstants.EXTRACTION_TRANSFORM_METRIC;
import static org.alfresco.metrics.MetricsConstants.LAG_METRIC;
import static org.alfresco.metrics.MetricsConstants.LAST_INDEXED_TIMESTAMP_METRIC;
import static org.alfresco.metrics.MetricsConstants.LAST_RECEIVED_TIMESTAMP_METRIC;
import static org.alfresco.metrics.MetricsConstants.MODULE_TAG;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_FAILURE;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_SUCCESS;
import static org.alfresco.metrics.MetricsConstants.OUTCOME_TAG;
import static org.alfresco.metrics.MetricsConstants.PATH;
import static org.alfresco.metrics.MetricsConstants.RECEIVED_METRIC;
import static org.alfresco.metrics.MetricsConstants.RECEPTION_LAG_METRIC;
import static org.alfresco.metrics.MetricsConstants.RETRIES_METRIC;
import static org.alfresco.metrics.MetricsConstants.SOURCE_LIVE;
import static org.alfresco.metrics.MetricsConstants.SOURCE_REINDEX;
import static org.alfresco.metrics.MetricsConstants.SOURCE_TAG;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class LiveIndexingMetricsTest
{

    private ConfigurableApplicationContext context;
    private LiveIndexingMetrics metrics;
    private MeterRegistry registry;

    /**
     * Each test gets a new context and so a new registry, so counts never carry over between
     * tests.
     */
    @BeforeEach
    void startHost()
    {
        context = TestHost.start();
        metrics = context.getBean(LiveIndexingMetrics.class);
        registry = context.getBean(MeterRegistry.class);
    }

    @AfterEach
    void stopHost()
    {
        context.close();
    }

    @Test
    void receivedCountsPerModuleAndSource()
    {
        metrics.received(CONTENT, SOURCE_LIVE);
        metrics.received(CONTENT, SOURCE_LIVE);
        metrics.received(CONTENT, SOURCE_REINDEX);
        metrics.received(PATH, SOURCE_LIVE);

        // Series are keyed by both tags. The two live CONTENT calls add up to 2, while the reindex
        // CONTENT call and the PATH call each get their own series.
        assertEquals(2.0, registry.get(RECEIVED_METRIC).tags(tags(CONTENT, SOURCE_LIVE)).counter().count());
        assertEquals(1.0, registry.get(RECEIVED_METRIC).tags(tags(CONTENT, SOURCE_REINDEX)).counter().count());
        assertEquals(1.0, registry.get(RECEIVED_METRIC).tags(tags(PATH, SOURCE_LIVE)).counter().count());
    }

    @Test
    void timestampsKeepTheGreatestEpochSecond()
    {
        // Inputs are milliseconds and the gauges show epoch seconds: 12_345 ms gives 12, and the
        // later, smaller 5_000 does not lower it.
        metrics.eventNodeLastIndexed(CONTENT, SOURCE_LIVE, 12_345L);
        metrics.eventNodeLastIndexed(CONTENT, SOURCE_LIVE, 5_000L);
        metrics.eventNodeTimeStamp(CONTENT, SOURCE_LIVE, 9_000L);
        metrics.eventNodeTimeStamp(CONTENT, SOURCE_LIVE, 2_000L);
        // The reindex source has its own gauge, so its 1_000 ms shows as 1 whatever the live value
        // is.
        metrics.eventNodeTimeStamp(CONTENT, SOURCE_REINDEX, 1_000L);

        assertEquals(12.0, gauge(LAST_INDEXED_TIMESTAMP_METRIC, CONTENT, SOURCE_LIVE));
        assertEquals(9.0, gauge(LAST_RECEIVED_TIMESTAMP_METRIC, CONTENT, SOURCE_LIVE));
        assertEquals(1.0, gauge(LAST_RECEIVED_TIMESTAMP_METRIC, CONTENT, SOURCE_REINDEX));
    }

    @Test
    void lagShowsTheLastValueInSecondsAndNeverBelowZero()
    {
        // Lag keeps the last value, not the greatest, and is not truncated: 4_000 then 1_500 ms
        // leaves 1.5 seconds.
        metrics.eventLag(CONTENT, SOURCE_LIVE, 4_000L);
        metrics.eventLag(CONTENT, SOURCE_LIVE, 1_500L);
        metrics.receptionLag(CONTENT, SOURCE_LIVE, 2_000L);
        // The negative reception lag replaces the earlier 2_000 and shows as 0, never below zero.
        metrics.receptionLag(CONTENT, SOURCE_LIVE, -300L);

        assertEquals(1.5, gauge(LAG_METRIC, CONTENT, SOURCE_LIVE));
        assertEquals(0.0, gauge(RECEPTION_LAG_METRIC, CONTENT, SOURCE_LIVE));
    }

    @Test
    void outcomesContinueThePreRegisteredSeries()
    {
        // preRegister creates the series first, so the meters fetched below are the same ones the
        // later calls update.
        metrics.preRegister();
        final var success = tags(CONTENT, SOURCE_LIVE).and(OUTCOME_TAG, OUTCOME_SUCCESS);
        final var failure = tags(CONTENT, SOURCE_LIVE).and(OUTCOME_TAG, OUTCOME_FAILURE);
        final var successEvents = registry.get(EVENTS_METRIC).tags(success).counter();
        final var failureRetries = registry.get(RETRIES_METRIC).tags(failure).summary();

        // Two successes add 2 events and 2 + 0 = 2 retries. The one failure adds 1 event and a
        // single retries sample of 5.
        metrics.eventSuccess(CONTENT, SOURCE_LIVE, 2);
        metrics.eventSuccess(CONTENT, SOURCE_LIVE, 0);
        metrics.eventFailure(CONTENT, SOURCE_LIVE, 5);

        assertEquals(2.0, successEvents.count());
        assertEquals(2.0, registry.get(RETRIES_METRIC).tags(success).summary().totalAmount());
        assertEquals(1.0, registry.get(EVENTS_METRIC).tags(failure).counter().count());
        assertEquals(1, failureRetries.count());
        assertEquals(5.0, failureRetries.totalAmount());
    }

    @Test
    void contentTimingsPerSourceWithPercentilesAndNoNegativeDuration()
    {
        metrics.recordExtractionTime(SOURCE_LIVE, 200L);
        // A negative transform time is recorded as one sample of zero duration.
        metrics.recordTransformTime(SOURCE_LIVE, -50L);
        metrics.recordIngestTime(SOURCE_REINDEX, 30L);

        final var extraction = registry.get(EXTRACTION_TIME_METRIC).tag(SOURCE_TAG, SOURCE_LIVE).timer();
        assertEquals(200.0, extraction.totalTime(MILLISECONDS));
        // The extraction timer publishes three percentile values in its snapshot.
        assertEquals(3, extraction.takeSnapshot().percentileValues().length);
        final var transform = registry.get(EXTRACTION_TRANSFORM_METRIC).tag(SOURCE_TAG, SOURCE_LIVE).timer();
        assertEquals(1, transform.count());
        assertEquals(0.0, transform.totalTime(MILLISECONDS));
        assertEquals(30.0, registry.get(EXTRACTION_INGEST_METRIC).tag(SOURCE_TAG, SOURCE_REINDEX).timer()
                                   .totalTime(MILLISECONDS));
    }

    /**
     * Reads the current value of the named gauge for a module and source; registry.get fails the
     * test if no such gauge exists.
     */
    private double gauge(String name, String module, String source)
    {
        return registry.get(name).tags(tags(module, source)).gauge().value();
    }

    private static Tags tags(String module, String source)
    {
        return Tags.of(MODULE_TAG, module, SOURCE_TAG, source);
    }
}
