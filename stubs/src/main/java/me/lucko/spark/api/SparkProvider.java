// Stand-in for spark's public API (SparkProvider), written for this project.
package me.lucko.spark.api;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.optional.SparkStandIn;

public final class SparkProvider {

    private SparkProvider() {
    }

    /** @throws IllegalStateException when spark isn't loaded */
    public static Spark get() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("spark");
        if (!(plugin instanceof SparkStandIn spark)) throw new IllegalStateException("spark is not loaded");
        return spark.api;
    }
}
