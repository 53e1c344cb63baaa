/*
 * Checks, through TestHost, how MetricsBeansConfig wires the beans into a host. Both metrics beans
 * record into the host registry, and preRegister creates a fixed set of zero-valued live series
 * and can run twice without adding more. The pre-register-modules property picks the modules, with
 * an empty value falling back to the defaults. A LoggingMeterRegistry bean exists only when the
 * logger property is set to true.
 */
package org.alfresco.metrics;

import static org.alfresco.metrics.MetricsConstants.CONTENT;
import static org.alfresco.metrics.MetricsConstants.EVENTS_METRIC;
import static org.alfresco.metrics.MetricsConstants.JOB_ID_TAG;
import static org.alfresco.metrics.MetricsConstants.MODULE_TAG;
import static org.alfresco.metrics.MetricsConstants.RECEIVED_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_READ_METRIC;
import static org.alfresco.metrics.MetricsConstants.RETRIES_METRIC;
import static org.alfresco.metrics.MetricsConstants.SOURCE_LIVE;
import static org.alfresco.metrics.MetricsConstants.SOURCE_TAG;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MetricsBeansConfigTest
{

    @Test
    void hostGetsBothBeansRecordingIntoItsRegistry()
    {
        try (var context = TestHost.start())
        {
            final var registry = context.getBean(MeterRegistry.class);
            context.getBean(LiveIndexingMetrics.class).received(CONTENT, SOURCE_LIVE);
            context.getBean(ReindexingMetrics.class).nodesRead("job-1", 3);

            assertEquals(1.0, registry.get(RECEIVED_METRIC).tag(MODULE_TAG, CONTENT).counter().count());
            assertEquals(3.0, registry.get(REINDEX_READ_METRIC).tag(JOB_ID_TAG, "job-1").counter().count());
        }
    }

    @Test
    void preRegisterCreatesLiveZeroSeriesOnce()
    {
        try (var context = TestHost.start())
        {
            final var registry = context.getBean(MeterRegistry.class);
            final var metrics = context.getBean(LiveIndexingMetrics.class);
            // Calling preRegister twice must not add meters; the counts below equal a single run.
            metrics.preRegister();
            metrics.preRegister();

            // Four modules, each with a received counter and two outcomes of events and retries.
            assertEquals(4, registry.find(RECEIVED_METRIC).counters().size());
            assertEquals(8, registry.find(EVENTS_METRIC).counters().size());
            assertEquals(8, registry.find(RETRIES_METRIC).summaries().size());
            // 4 received counters + 8 event counters + 8 retries summaries = 20, so no other meter
            // exists in this fresh registry.
            assertEquals(20, registry.getMeters().size());
            for (Meter meter : registry.getMeters())
            {
                assertEquals(SOURCE_LIVE, meter.getId().getTag(SOURCE_TAG));
                // The first measurement of every meter is zero, so pre-registration records
                // nothing.
                assertEquals(0.0, meter.measure().iterator().next().getValue());
            }
        }
    }

    @Test
    void preRegisterModulesSetting()
    {
        final var defaults = Set.copyOf(DefaultLiveIndexingMetrics.DEFAULT_PRE_REGISTERED_MODULES);
        assertEquals(defaults, preRegisteredModules());
        assertEquals(Set.of(CONTENT, "acl"), preRegisteredModules("--alfresco.metrics.pre-register-modules=content,acl"));
        // An empty property value yields the default set rather than no modules.
        assertEquals(defaults, preRegisteredModules("--alfresco.metrics.pre-register-modules="));
    }

    @Test
    void loggingRegistryOnlyWhenTheLoggerPropertyIsTrue()
    {
        assertEquals(1, loggingRegistries("--alfresco.metrics.logger.enabled=true"));
        assertEquals(0, loggingRegistries("--alfresco.metrics.logger.enabled=false"));
        // Any value other than true, such as yes, leaves the logging registry out, as does leaving
        // the property unset.
        assertEquals(0, loggingRegistries("--alfresco.metrics.logger.enabled=yes"));
        assertEquals(0, loggingRegistries());
    }

    /**
     * Starts a host with the given arguments, pre-registers, and returns the module tags of the
     * received counters, which are the modules actually pre-registered.
     */
    private static Set<String> preRegisteredModules(String... args)
    {
        try (var context = TestHost.start(args))
        {
            context.getBean(LiveIndexingMetrics.class).preRegister();
            return context.getBean(MeterRegistry.class).find(RECEIVED_METRIC).counters().stream().map(counter -> counter.getId().getTag(MODULE_TAG)).collect(Collectors.toSet());
        }
    }

    /**
     * Counts LoggingMeterRegistry beans in a host started with the given arguments; the context is
     * closed before the count is returned.
     */
    private static int loggingRegistries(String... args)
    {
        try (var context = TestHost.start(args))
        {
            return context.getBeansOfType(LoggingMeterRegistry.class).size();
        }
    }
}
