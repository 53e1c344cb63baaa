package org.alfresco.metrics;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

/**
 * The host's part in the tests: a Spring Boot application that imports MetricsBeansConfig and owns
 * a SimpleMeterRegistry. Properties are passed as --name=value arguments.
 */
@Configuration
@Import(MetricsBeansConfig.class)
class TestHost
{

    @Bean
    @Primary
    SimpleMeterRegistry meterRegistry()
    {
        return new SimpleMeterRegistry();
    }

    static ConfigurableApplicationContext start(String... args)
    {
        return new SpringApplicationBuilder(TestHost.class)
                .web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF)
                .logStartupInfo(false)
                .run(args);
    }
}
