package kd.bos.monitor.sdk;

import io.prometheus.client.Gauge;

/**
 * Stand-in for the host platform's gauge, handing on to the Prometheus client (default registry).
 */
public class KDGauge {
    private final Gauge gauge;

    private KDGauge(Gauge gauge) {
        this.gauge = gauge;
    }

    public static KDGauge build(String name, String help, String[] labelNames) {
        return new KDGauge(Gauge.build(name, help).labelNames(labelNames).register());
    }

    public Gauge.Child labels(String... labelValues) {
        return gauge.labels(labelValues);
    }
}
