// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event;

/** Handler order: LOWEST runs first, MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
