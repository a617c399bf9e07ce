/*
 * Registers LogAwareStrategy as Hystrix's process-wide concurrency strategy, and exposes the
 * javanica aspect that turns annotated methods such as DownstreamHandler's into Hystrix commands.
 */
package com.fensarix.hystrix;

import com.fensarix.hystrix.log.LogAwareStrategy;
import com.netflix.hystrix.contrib.javanica.aop.aspectj.HystrixCommandAspect;
import com.netflix.hystrix.strategy.HystrixPlugins;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HystrixAutoConfiguration {

    @PostConstruct
    public static void configureHystrixConcurencyStrategy() {
        // HystrixPlugins holds one strategy and refuses a second registration, so this must run
        // before any command first asks for one.
        HystrixPlugins.getInstance().registerConcurrencyStrategy(new LogAwareStrategy());
    }

    /**
     * Makes {@code @HystrixCommand} methods run as commands.
     */
    @Bean
    public HystrixCommandAspect hystrixCommandAspect() {
        return new HystrixCommandAspect();
    }
}
