/*
 * Builds the metrics beans from Spring properties. The live-indexing and reindexing recorders both
 * take the context's MeterRegistry, and a logging registry is added only when a property enables
 * it.
 */
package org.alfresco.metrics;

import static org.alfresco.metrics.MetricsConstants.CONTENT;
import static org.alfresco.metrics.MetricsConstants.MEDIATION;
import static org.alfresco.metrics.MetricsConstants.METADATA;
import static org.alfresco.metrics.MetricsConstants.PATH;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;
import io.micrometer.core.instrument.logging.LoggingRegistryConfig;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricsBeansConfig
{

    /**
     * Spring splits the comma-separated property into the list, and the default names all four
     * modules. An empty list makes DefaultLiveIndexingMetrics use its own defaults.
     */
    @Value("${alfresco.metrics.pre-register-modules:" + CONTENT + "," + METADATA + "," + PATH + "," + MEDIATION + "}")
    private List<String> preRegisterModules;

    @Value("${alfresco.metrics.reindex.max-retained-jobs:50}")
    private int maxRetainedReindexJobs;

    /**
     * Created only when alfresco.metrics.logger.enabled is exactly "true"; any other value, or no
     * value, skips this bean.
     */
    @Bean
    @ConditionalOnProperty(name = "alfresco.metrics.logger.enabled", havingValue = "true")
    public LoggingMeterRegistry loggingMeterRegistry()
    {
        LoggingRegistryConfig config = new LoggingRegistryConfig()
        {
            @Override
            public String get(String key)
            {
                // Returning null for every key means each setting not overridden here keeps its
                // default.
                return null;
            }

            @Override
            public Duration step()
            {
                return Duration.ofSeconds(30);
            }

            @Override
            public boolean logInactive()
            {
                // Logs meters even in steps where they recorded nothing, so idle series still
                // appear every 30 seconds.
                return true;
            }
        };
        return new LoggingMeterRegistry(config, Clock.SYSTEM);
    }

    @Bean
    public LiveIndexingMetrics liveIndexingMetrics(MeterRegistry meterRegistry)
    {
        return new DefaultLiveIndexingMetrics(meterRegistry, preRegisterModules);
    }

    @Bean
    public ReindexingMetrics reindexingMetrics(MeterRegistry meterRegistry)
    {
        return new DefaultReindexingMetrics(meterRegistry, maxRetainedReindexJobs);
    }
}
