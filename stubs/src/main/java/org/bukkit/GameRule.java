// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

import java.util.*;

/** A world game rule with its value type. */
public final class GameRule<T> {
    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();

    /** Since 1.20.5. */
    public static final GameRule<Integer> SPAWN_CHUNK_RADIUS = new GameRule<>("spawnChunkRadius", Integer.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name; this.type = type;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }
    public Class<T> getType() { return type; }

    public static GameRule<?> getByName(String name) { return BY_NAME.get(name); }

    @Override public String toString() { return "GameRule{key=" + name + ", type=" + type + "}"; }
}
