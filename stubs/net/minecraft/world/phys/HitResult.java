// Stand-in for Minecraft's HitResult: what a ray hit (a block, or nothing) and where.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type { MISS, BLOCK }

    private final Type type;
    private final Vec3 location;

    public HitResult(Type type, Vec3 location) {
        this.type = type;
        this.location = location;
    }

    public Type getType() { return type; }
    public Vec3 getLocation() { return location; }
}
