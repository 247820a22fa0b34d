// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit;

/** Particle kinds (1.20.5+ names); DUST takes {@link DustOptions}. */
public enum Particle {
    DUST(DustOptions.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
        }

        public Color getColor() { return color; }
    }
}
