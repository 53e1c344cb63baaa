/*
 * Starts the application with the given arguments and drives most live methods plus one complete
 * reindex job through the two beans. It then prints every meter in sorted order. All of this runs
 * in try-with-resources, so the context closes once printing ends.
 */
package org.alfresco.metrics;

import static org.alfresco.metrics.MetricsConstants.CONTENT;
import static org.alfresco.metrics.MetricsConstants.METADATA;
import static org.alfresco.metrics.MetricsConstants.SOURCE_LIVE;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Comparator;
import java.util.stream.StreamSupport;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Example host: a Spring Boot application that imports MetricsBeansConfig, records a few events
 * through both beans and prints every meter of its registry. Arguments such as
 * --alfresco.metrics.pre-register-modules=content,path are passed to Spring Boot.
 */
@Configuration
@EnableAutoConfiguration
@Import(MetricsBeansConfig.class)
public class MetricsExampleApplication
{

    public static void main(String[] args)
    {
        try (var context = SpringApplication.run(MetricsExampleApplication.class, args))
        {
            final var live = context.getBean(LiveIndexingMetrics.class);
            final var reindexing = context.getBean(ReindexingMetrics.class);
            // One wall-clock value drives all the timestamps. The job therefore starts 60 s before
            // it ends, and the node timestamp is 2.5 s before the last-indexed time.
            final long now = System.currentTimeMillis();

            // preRegister comes first, so the printout also shows zero-valued series for
            // pre-registered modules that get no events here.
            live.preRegister();
            live.received(CONTENT, SOURCE_LIVE);
            live.received(METADATA, SOURCE_LIVE);
            live.eventSuccess(CONTENT, SOURCE_LIVE, 0);
            live.eventFailure(METADATA, SOURCE_LIVE, 3);
            live.eventNodeTimeStamp(CONTENT, SOURCE_LIVE, now - 2500);
            live.eventNodeLastIndexed(CONTENT, SOURCE_LIVE, now);
            live.receptionLag(CONTENT, SOURCE_LIVE, 1200);
            live.eventLag(CONTENT, SOURCE_LIVE, 2500);
            live.recordExtractionTime(SOURCE_LIVE, 180);
            live.recordTransformTime(SOURCE_LIVE, 120);
            live.recordIngestTime(SOURCE_LIVE, 40);

            // The job calls run in lifecycle order, with the start first and the finish last, so
            // the status gauge ends at 2 (completed).
            reindexing.jobStarted("job-1", now - 60_000);
            reindexing.nodesRead("job-1", 100);
            reindexing.nodesFiltered("job-1", 10);
            reindexing.nodesWritten("job-1", 90);
            reindexing.writeRetries("job-1", 1);
            reindexing.recordChunkWriteTime("job-1", 350);
            reindexing.unresolvedNamespace("job-1");
            reindexing.jobFinished("job-1", now, true);
            reindexing.continuousActivity(now);
            reindexing.continuousCycleFinished(now);

            // Sorting by name and then by the tags' string form fixes the printed order. Each line
            // shows the name, the tags and the list of measurements.
            context.getBean(MeterRegistry.class).getMeters().stream()
                   .sorted(Comparator.comparing((Meter meter) -> meter.getId().getName())
                                     .thenComparing(meter -> meter.getId().getTags().toString()))
                   .forEach(meter -> System.out.println(meter.getId().getName() + " " + meter.getId().getTags()
                           + " " + StreamSupport.stream(meter.measure().spliterator(), false).toList()));
        }
    }
}
