// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.permissions;

import java.util.Locale;

/** Who has a permission when nothing explicit is set. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Accepts the plugin.yml spellings: true, false, op, isop, not op, !op, notop ... */
    public static PermissionDefault getByName(String name) {
        String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (n) {
            case "true", "t", "yes", "y" -> TRUE;
            case "false", "f", "no", "n" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
