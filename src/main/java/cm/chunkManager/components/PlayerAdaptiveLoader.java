package cm.chunkManager.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shrinks a player's preload radius when their connection is slow. Each player has a profile with
 * a smoothed ping (every update moves it a quarter of the way to the current ping, so one spike
 * does not flip the radius) and the resulting modifier:
 * ping ≤ low: 0, ≤ medium: -1, ≤ high: -2, above high: -3; Bedrock players (Geyser/Floodgate)
 * lose geyserReduction more.
 */
public class PlayerAdaptiveLoader {

    private final int pingLow;
    private final int pingMed;
    private final int pingHigh;
    private final int geyserReduction;
    private final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public PlayerAdaptiveLoader(JavaPlugin plugin, int pingLow, int pingMed, int pingHigh, int geyserReduction) {
        this.pingLow = pingLow;
        this.pingMed = pingMed;
        this.pingHigh = pingHigh;
        this.geyserReduction = geyserReduction;
    }

    /** Folds the current ping into the player's profile and recomputes the modifier. */
    public Profile updatePlayer(Player player) {
        int ping = player.getPing();
        return profiles.compute(player.getUniqueId(), (id, p) -> {
            double avg = p == null ? ping : p.avgPing + (ping - p.avgPing) / 4.0;
            int mod = avg <= pingLow ? 0 : avg <= pingMed ? -1 : avg <= pingHigh ? -2 : -3;
            if (isBedrockPlayer(player)) mod -= geyserReduction;
            return new Profile(avg, mod);
        });
    }

    /** 0 or negative; a player without a profile yet gets one from the current ping. */
    public int getRadiusModifier(Player player) {
        Profile p = profiles.get(player.getUniqueId());
        return (p != null ? p : updatePlayer(player)).modifier;
    }

    /** Floodgate gives Bedrock players UUIDs whose most significant 64 bits are zero. */
    public boolean isBedrockPlayer(Player player) {
        return player.getUniqueId().getMostSignificantBits() == 0L;
    }

    public Map<UUID, Profile> getProfiles() { return profiles; }

    public void onPlayerQuit(UUID playerId) { profiles.remove(playerId); }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public record Profile(double avgPing, int modifier) {}
}
