// Stand-in for spark's public API (DoubleAverageInfo), written for this project.
package me.lucko.spark.api.statistic.misc;

public interface DoubleAverageInfo {

    double mean();
}
