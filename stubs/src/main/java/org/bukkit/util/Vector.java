// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.util;


/** A mutable 3D vector. */
public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getZ() { return z; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }
    /** The angle to another vector in radians. */
    public float angle(Vector o) {
        double cos = Math.max(-1, Math.min(1, dot(o) / (length() * o.length())));
        return (float) Math.acos(cos);
    }

    @Override
    public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    /**
     * Coordinates must match exactly, whereas Bukkit's Vector counts coordinates within a small
     * epsilon of each other as equal.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
