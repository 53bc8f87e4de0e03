// Stand-in for Minecraft's Camera: the first-person view from an entity's eyes, with the unit vectors
// looking forward, to the left and up.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private final Vector3f forward = new Vector3f(0, 0, 1);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private final Vector3f up = new Vector3f(0, 1, 0);

    /** Places the camera at the entity's eyes, looking where it looks. */
    public void setup(Entity entity) {
        position = entity.getEyePosition(1.0F);
        Vec3 view = entity.getViewVector(1.0F);
        forward.set(view.x, view.y, view.z).normalize();
        new Vector3f(0, 1, 0).cross(forward, left);
        if (left.lengthSquared() < 1.0E-6F) left.set(1, 0, 0);
        left.normalize();
        forward.cross(left, up).normalize();
    }

    public Vec3 position() { return position; }
    public Vector3fc forwardVector() { return forward; }
    public Vector3fc leftVector() { return left; }
    public Vector3fc upVector() { return up; }
}
