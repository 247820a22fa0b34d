// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.command.CommandSender;

/** A connected player. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    /** Paper: round-trip latency in milliseconds. */
    int getPing();
    /** Paper */
    int getViewDistance();
    /** Paper: 2 to 32 chunks. */
    void setViewDistance(int viewDistance);
    void playSound(Location location, Sound sound, float volume, float pitch);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    Spigot spigot();

    /** Spigot additions: chat components. */
    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
