/*
 * Keeps one open Menu per player UUID and uses that map to decide whether a deferred click or
 * refresh still belongs to the menu the player is looking at. Clicks and drags on any inventory
 * held by a Menu are cancelled. A click inside the menu window is passed to Menu.handleClick one
 * tick later, on the player's thread on Folia. A one-second timer rebuilds menus whose isLive is
 * true. Entries leave the map on close, on quit and in shutdown, which also cancels the timer and
 * closes the windows.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Opens menus, remembers each player's open menu, routes clicks to it (always cancelled, so no
 * item moves) and rebuilds live menus every second.
 */
public class GuiManager implements Listener {

    private final ChunkManager plugin;
    /**
     * A concurrent map, because the timer iterates it while event handlers and scheduled tasks put
     * and remove entries.
     */
    private final Map<UUID, Menu> openMenus = new ConcurrentHashMap<>();
    private final Scheduler.Handle refreshTask;

    public GuiManager(ChunkManager plugin) {
        this.plugin = plugin;
        // First run after 20 ticks, then every 20 ticks, which is one second at 20 TPS.
        this.refreshTask = Scheduler.runGlobalTimer(plugin, this::refreshLiveMenus, 20L, 20L);
    }

    public void openMainMenu(Player player) {
        openMenu(player, new MainMenu(plugin, player, this));
    }

    public void openMenu(Player player, Menu menu) {
        // create must come first: it makes menu.inv, which openInventory shows and which the click
        // and refresh checks compare against. put replaces any previous menu, so that menu's late
        // close event no longer matches and removes nothing.
        menu.create();
        openMenus.put(player.getUniqueId(), menu);
        player.openInventory(menu.inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots from the top inventory's size upward belong to the player's own inventory. In
        // the 45-slot main menu, raw slot 45 is cancelled above but never dispatched.
        if (!(event.getWhoClicked() instanceof Player p) || slot < 0 || slot >= menu.inv.getSize()) {
            return; // outside the window or in the player's own inventory
        }
        ClickType click = event.getClick();
        // Bukkit forbids opening/closing inventories inside the click handler: act next tick,
        // on Folia on the player's own thread.
        Runnable run = () -> {
            // Drops a click whose menu was replaced or closed before this task ran, for example a
            // second click that arrives after the first one opened a submenu.
            if (openMenus.get(p.getUniqueId()) == menu) {
                menu.handleClick(slot, click);
            }
        };
        if (Scheduler.isFolia()) {
            Scheduler.runEntity(plugin, p, run);
        } else {
            Scheduler.runGlobal(plugin, run);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu) {
            // only this menu: the close of the previous one may arrive after the next was opened
            openMenus.remove(event.getPlayer().getUniqueId(), menu);
        }
    }

    private void refreshLiveMenus() {
        openMenus.forEach((id, menu) -> {
            if (!menu.isLive()) {
                return;
            }
            Player p = Bukkit.getPlayer(id);
            if (p == null) {
                // Two-argument remove, so a menu registered again in the meantime is kept.
                openMenus.remove(id, menu);
                return;
            }
            Scheduler.runEntity(plugin, p, () -> {
                // Checked again on the player's thread, because the menu may have been replaced or
                // the window closed after this task was scheduled.
                if (openMenus.get(id) == menu && p.getOpenInventory().getTopInventory() == menu.inv) {
                    menu.refresh();
                }
            });
        });
    }

    public void onPlayerQuit(UUID uuid) {
        openMenus.remove(uuid);
    }

    public void shutdown() {
        refreshTask.cancel();
        openMenus.forEach((id, menu) -> {
            Player p = Bukkit.getPlayer(id);
            // Closes only windows that still show the registered menu.
            if (p != null && p.getOpenInventory().getTopInventory() == menu.inv) {
                p.closeInventory();
            }
        });
        openMenus.clear();
    }
}
