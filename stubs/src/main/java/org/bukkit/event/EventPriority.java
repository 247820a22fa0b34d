// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event;

/** Handler order: NORMAL runs first, MONITOR last. */
public enum EventPriority { NORMAL, MONITOR }
