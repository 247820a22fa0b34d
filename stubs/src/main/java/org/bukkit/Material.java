// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

import java.util.Locale;

/** Blocks and items. Which blocks are tile entities is known to the stand-in world. */
public enum Material {
    AIR('A'),
    BEDROCK('B'), STONE('B'), DIRT('B'), GRASS_BLOCK('B'), NETHERRACK('B'), END_STONE('B'), OBSIDIAN('B'),
    NETHER_PORTAL('B'), FARMLAND('B'), REDSTONE_WIRE('B'), REDSTONE_BLOCK('B'), REPEATER('B'), PISTON('B'),
    LEVER('B'), BARRIER('B'), GRAY_STAINED_GLASS_PANE('B'), CHEST('B'), BARREL('B'), FURNACE('B'), HOPPER('B'),
    SPAWNER('B'), COMPARATOR('B'), PLAYER_HEAD('B'),
    ARROW('I'), BOOK('I'), COMPASS('I'), CLOCK('I'), MAP('I'), ENDER_EYE('I'), ENDER_PEARL('I'), SPYGLASS('I'),
    MINECART('I'), SHIELD('I'), GOLD_INGOT('I'), REDSTONE('I'), DIAMOND('I'), IRON_CHESTPLATE('I'), PAPER('I'),
    NETHER_STAR('I');

    // kind: A air, B block, I item only
    private final char kind;

    Material(char kind) { this.kind = kind; }

    public boolean isAir() { return kind == 'A'; }
    public boolean isBlock() { return kind != 'I'; }

    /** Matches names like "diamond", "minecraft:diamond" or "Diamond Sword"; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_").replace('-', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
