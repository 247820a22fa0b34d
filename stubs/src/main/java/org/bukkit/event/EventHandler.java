// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event;

import java.lang.annotation.*;

/** Marks an event handler method of a {@link Listener}. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;
    boolean ignoreCancelled() default false;
}
