// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined. */
public class PlayerJoinEvent extends PlayerEvent {
    private String joinMessage;

    public PlayerJoinEvent(Player who, String joinMessage) { super(who); this.joinMessage = joinMessage; }

    public String getJoinMessage() { return joinMessage; }
}
