// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event;

/** Base of all events. Handlers get events of exactly their parameter type. */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
