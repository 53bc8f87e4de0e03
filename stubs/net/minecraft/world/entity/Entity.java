// Stand-in for Minecraft's Entity: a box in a level with a position, a view direction (yaw and pitch in
// degrees, as the game counts them) and the flags the mod's targeting checks (a living, visible one).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public Entity(Level level, double x, double y, double z, float width, float height) {
        this(level, x, y, z, width, height, height * 0.85F);
    }

    protected Entity(Level level, double x, double y, double z, float width, float height, float eyeHeight) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public double getY() { return y; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    /**
     * Ignores the partial tick, which Minecraft uses to interpolate the position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(x, y + eyeHeight, z);
    }

    /** The unit vector the entity looks along: yaw 0 faces +Z, pitch 90 faces down. */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * includeFluids is ignored, so fluids are never hit, unlike Minecraft.
     */
    public HitResult pick(double distance, float partialTick, boolean includeFluids) {
        Vec3 eye = getEyePosition(partialTick);
        return level.clip(new ClipContext(eye, eye.add(getViewVector(partialTick).scale(distance)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this));
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    /**
     * Always true here; Minecraft's base Entity returns false and subclasses override it.
     */
    public boolean isPickable() { return true; }
    public boolean isSpectator() { return false; }
    /**
     * Fixed at false here; Minecraft tracks removal and invisibility.
     */
    public boolean isRemoved() { return false; }
    public boolean isInvisibleTo(Entity viewer) { return false; }
}
