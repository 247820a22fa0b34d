// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

/** Sounds a player can be played (the stand-in plays nothing). */
public enum Sound {
    UI_BUTTON_CLICK
}
