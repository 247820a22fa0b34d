package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Показывает игрокам границы соседних чанков частицами.
 * Цвет границы зависит от нагрева чанка и его заморозки.
 */
public class ChunkVisualizer {

    private final ChunkManager plugin;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private Scheduler.Handle timerHandle;

    // Цвета статуса через DustOptions
    private static final Particle.DustOptions RED    = new Particle.DustOptions(Color.fromRGB(255, 60, 60), 1.2f);
    private static final Particle.DustOptions YELLOW = new Particle.DustOptions(Color.fromRGB(255, 200, 40), 1.2f);
    private static final Particle.DustOptions GREEN  = new Particle.DustOptions(Color.fromRGB(80, 220, 80), 1.2f);
    private static final Particle.DustOptions BLUE   = new Particle.DustOptions(Color.fromRGB(80, 130, 255), 1.0f);
    private static final Particle.DustOptions CYAN   = new Particle.DustOptions(Color.fromRGB(0, 255, 255), 1.4f);
    private static final Particle.DustOptions CORNER = new Particle.DustOptions(Color.WHITE, 1.5f);

    // Частица для пыли (версия-агностично)
    private static final Particle DUST = ChunkUtils.particle("DUST", "REDSTONE");

    public ChunkVisualizer(ChunkManager plugin) {
        this.plugin = plugin;
        start();
    }

    /**
     * 10 ticks is half a second at 20 ticks per second.
     */
    private void start() {
        // Запускаем проверку каждые 10 тиков (0.5 сек)
        // Implemented as a global timed task (which may be executed on global thread in Folia)
        timerHandle = Scheduler.runGlobalTimer(plugin, this::render, 10L, 10L);
    }

    // ---- Публичный API ----

    /** включить/выключить визуализацию для игрока */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        if (viewers.contains(id)) {
            viewers.remove(id);
            return false; // выключено
        } else {
            viewers.add(id);
            return true; // включено
        }
    }

    /** удалить игрока из визуализатора */
    public void remove(UUID playerId) {
        viewers.remove(playerId);
    }

    /** проверить, видит ли игрок визуализацию */
    public boolean isViewing(Player player) {
        return viewers.contains(player.getUniqueId());
    }

    // ---- Внутренний рендеринг ----

    private void render() {
        // The set is concurrent, so removing entries while iterating is allowed.
        for (UUID playerId : viewers) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                // Players who went offline are dropped here, during rendering.
                viewers.remove(playerId);
                continue;
            }

            // В Folia рендеринг должен выполняться в потоке сущности игрока
            if (Scheduler.isFolia()) {
                // On Folia, drawing runs later on the player's own thread. Otherwise it happens
                // during this pass.
                Scheduler.runEntity(plugin, player, () -> drawBorders(player));
            } else {
                drawBorders(player);
            }
        }
    }

    private void drawBorders(Player player) {
        World world = player.getWorld();
        Location loc = player.getLocation();

        int pcx = loc.getBlockX() >> 4;
        int pcz = loc.getBlockZ() >> 4;
        double baseY = loc.getY();

        // Рисуем для 3x3 чанков
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cx = pcx + dx;
                int cz = pcz + dz;

                String worldName = world.getName();
                Particle.DustOptions color = getColor(worldName, cx, cz);

                drawChunkBorder(player, world, cx, cz, baseY, color);
            }
        }
    }

    private Particle.DustOptions getColor(String worldName, int cx, int cz) {
        ChunkFreezer freezer = plugin.getChunkFreezer();
        // Frozen chunks show cyan regardless of heat.
        if (freezer != null && freezer.isFrozen(worldName, cx, cz)) {
            return CYAN;
        }

        double heat = plugin.getSmartUnloader().getChunkHeat(worldName, cx, cz);
        // Thresholds are strict: heat of exactly 50 is yellow, exactly 10 is green and exactly 1
        // is blue.
        if (heat > 50) return RED;
        if (heat > 10) return YELLOW;
        return heat > 1 ? GREEN : BLUE;
    }

    private void drawChunkBorder(Player player, World world, int cx, int cz,
                                 double baseY, Particle.DustOptions color) {
        final int step = 2; // шаг частиц
        // Block coordinates of the chunk's minimum corner. bx + 16 is the neighbour's edge, so
        // shared edges are drawn by both chunks.
        int bx = cx << 4;
        int bz = cz << 4;

        // Оптимизация: предвычисляем локацию игрока
        Location pLoc = player.getLocation();
        Location point = new Location(world, 0, 0, 0);

        // Рисуем 3 слоя (ниже ног, на уровне ног и на уровне глаз)
        for (int layer = -1; layer <= 1; layer++) {
            // Layers sit at −1.5, 0 and +1.5 blocks from the feet.
            double y = baseY + (layer * 1.5);

            // i = 0, 2, …, 16 gives nine points per side, so 108 per chunk over three layers.
            for (int i = 0; i <= 16; i += step) {
                // 4 стороны одной петлёй
                spawn(player, pLoc, point, bx + i, y, bz, color);
                spawn(player, pLoc, point, bx + i, y, bz + 16, color);
                spawn(player, pLoc, point, bx, y, bz + i, color);
                spawn(player, pLoc, point, bx + 16, y, bz + i, color);
            }
        }

        // Вертикальные стойки в углах для хорошей видимости
        for (double vy = baseY - 2.0; vy <= baseY + 3.0; vy += 1.0) {
            spawn(player, pLoc, point, bx, vy, bz, CORNER);
            spawn(player, pLoc, point, bx + 16, vy, bz, CORNER);
            spawn(player, pLoc, point, bx, vy, bz + 16, CORNER);
            spawn(player, pLoc, point, bx + 16, vy, bz + 16, CORNER);
        }
    }

    /**
     * Спавн частицы с проверкой дистанции
     */
    private void spawn(Player player, Location pLoc, Location point, double x, double y, double z,
                       Particle.DustOptions color) {
        // Проверка дистанции: пропускаем слишком далёкие точки
        double dx = x - pLoc.getX();
        double dy = y - pLoc.getY();
        double dz = z - pLoc.getZ();

        // 60 блоков = 3600 в квадрате
        if (dx * dx + dy * dy + dz * dz > 3600) return;

        // With no resolved particle type, nothing is drawn.
        if (DUST == null) return; // ничего не умеем спавнить

        // Переиспользуем временную Location для снижения нагрузки на GC
        point.setX(x);
        point.setY(y);
        point.setZ(z);

        // Спавним для игрока
        player.spawnParticle(DUST, point, 1, 0, 0, 0, 0, color);
    }

    /**
     * Cancelling the timer stops further passes. Entity tasks already scheduled under Folia are
     * not cancelled by this method.
     */
    public void shutdown() {
        if (timerHandle != null) {
            timerHandle.cancel();
        }
        viewers.clear();
    }
}
