package kd.bos.monitor.sdk;

import io.prometheus.client.Counter;

/**
 * Stand-in for the host platform's counter, handing on to the Prometheus client (default
 * registry).
 */
public class KDCounter {
    private final Counter counter;

    private KDCounter(Counter counter) {
        this.counter = counter;
    }

    public static KDCounter build(String name, String help, String[] labelNames) {
        return new KDCounter(Counter.build(name, help).labelNames(labelNames).register());
    }

    public Counter.Child labels(String... labelValues) {
        return counter.labels(labelValues);
    }
}
