package cm.chunkManager.metrics;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Counters (a total plus per-second buckets for the last minute) and time series (one point per
 * sample, the last MAX_POINTS kept). Optionally written to metrics.yml in the data folder.
 */
public class MetricsCollector {

    /** An hour of points at the one-per-second rate the plugin samples at. */
    private static final int MAX_POINTS = 3600;

    private final ChunkManager plugin;
    private final Map<String, MetricData> metrics = new ConcurrentHashMap<>();
    private final Map<String, TimeSeries> series = new ConcurrentHashMap<>();
    private Scheduler.Handle exportTask;

    public MetricsCollector(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public void recordMetric(String name, long value) {
        metrics.computeIfAbsent(name, n -> new MetricData()).add(value);
    }

    public void recordTimeSeriesPoint(String name, double value) {
        series.computeIfAbsent(name, n -> new TimeSeries()).add(value);
    }

    /** Null until the metric is first recorded. */
    public MetricData getMetric(String name) { return metrics.get(name); }

    public TimeSeries getSeries(String name) { return series.get(name); }

    /** Each counter name → {"count": Long total, "perMinute": Long of the last 60 s}. */
    public Map<String, Object> getCurrentMetrics() {
        Map<String, Object> out = new HashMap<>();
        metrics.forEach((name, m) -> {
            Map<String, Object> entry = new HashMap<>();
            entry.put("count", m.getCount());
            entry.put("perMinute", m.getRatePerMinute());
            out.put(name, entry);
        });
        return out;
    }

    /** Rewrites metrics.yml every intervalSeconds, off the main thread. */
    public void startExporting(boolean enabled, int intervalSeconds) {
        if (!enabled) return;
        long period = Math.max(1, intervalSeconds) * 20L;
        exportTask = Scheduler.runAsyncTimer(plugin, () -> export(intervalSeconds), period, period);
    }

    private void export(int windowSeconds) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("timestamp", System.currentTimeMillis());
        metrics.forEach((name, m) -> {
            yml.set("counters." + name + ".count", m.getCount());
            yml.set("counters." + name + ".perMinute", m.getRatePerMinute());
        });
        series.forEach((name, s) -> {
            yml.set("series." + name + ".latest", s.getLatest());
            yml.set("series." + name + ".p50", s.getPercentile(50, windowSeconds));
            yml.set("series." + name + ".p95", s.getPercentile(95, windowSeconds));
        });
        try {
            yml.save(new File(plugin.getDataFolder(), "metrics.yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write metrics.yml: " + e.getMessage());
        }
    }

    public void shutdown() {
        if (exportTask != null) exportTask.cancel();
    }

    /** A counter: running total and one bucket per second for the rate over the last minute. */
    public static class MetricData {
        private long count;
        private final long[] buckets = new long[60];
        private final long[] bucketSecond = new long[60];

        synchronized void add(long value) {
            count += value;
            long sec = System.currentTimeMillis() / 1000;
            int i = (int) (sec % 60);
            if (bucketSecond[i] != sec) {
                bucketSecond[i] = sec;
                buckets[i] = 0;
            }
            buckets[i] += value;
        }

        public synchronized long getCount() { return count; }

        /** Sum recorded in the last 60 seconds (the current second included). */
        public synchronized long getRatePerMinute() {
            long sec = System.currentTimeMillis() / 1000;
            long sum = 0;
            for (int i = 0; i < 60; i++) {
                if (sec - bucketSecond[i] < 60) sum += buckets[i];
            }
            return sum;
        }
    }

    /** Timestamped values, oldest dropped beyond MAX_POINTS. */
    public static class TimeSeries {
        private final ArrayDeque<double[]> points = new ArrayDeque<>();

        synchronized void add(double value) {
            points.addLast(new double[] {System.currentTimeMillis(), value});
            if (points.size() > MAX_POINTS) points.removeFirst();
        }

        synchronized double getLatest() {
            return points.isEmpty() ? 0 : points.getLast()[1];
        }

        /**
         * Nearest-rank percentile of the points of the last seconds, 0 when there are none.
         * Example: p 95 over 100 points is the 95th smallest.
         */
        public synchronized double getPercentile(double p, int seconds) {
            long since = System.currentTimeMillis() - seconds * 1000L;
            double[] values = points.stream().filter(pt -> pt[0] >= since).mapToDouble(pt -> pt[1]).toArray();
            if (values.length == 0) return 0;
            Arrays.sort(values);
            int rank = (int) Math.ceil(p / 100.0 * values.length);
            return values[Math.max(0, Math.min(values.length, rank) - 1)];
        }
    }
}
