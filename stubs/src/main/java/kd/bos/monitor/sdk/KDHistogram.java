package kd.bos.monitor.sdk;

import io.prometheus.client.Histogram;

/**
 * Stand-in for the host platform's histogram, handing on to the Prometheus client (default
 * registry).
 */
public class KDHistogram {
    private final Histogram histogram;

    private KDHistogram(Histogram histogram) {
        this.histogram = histogram;
    }

    public static KDHistogram build(String name, String help, double[] buckets, String[] labelNames) {
        return new KDHistogram(Histogram.build(name, help).buckets(buckets).labelNames(labelNames).register());
    }

    public Child labels(String... labelValues) {
        return new Child(histogram.labels(labelValues));
    }

    public static class Child {
        private final Histogram.Child child;

        private Child(Histogram.Child child) {
            this.child = child;
        }

        public Timer startTimer() {
            return new Timer(child.startTimer());
        }
    }

    public static class Timer {
        private final Histogram.Timer timer;

        private Timer(Histogram.Timer timer) {
            this.timer = timer;
        }

        public double observeDuration() {
            return timer.observeDuration();
        }
    }
}
