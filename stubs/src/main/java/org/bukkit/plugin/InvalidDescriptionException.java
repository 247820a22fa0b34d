// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.plugin;

/** plugin.yml is missing or malformed. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
}
