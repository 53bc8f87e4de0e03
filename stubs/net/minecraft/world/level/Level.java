// Stand-in for Minecraft's Level: a dimension holding solid unit blocks and entities, both set by a run
// or test (setSolid, addEntity). Ray casts march through the block grid; entity queries test real boxes.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only solid unit cubes and a list of entities, and its game time stays at zero because
 * nothing here advances it, unlike Minecraft's level.
 */
public class Level {
    private static final Identifier DIMENSION = Identifier.withDefaultNamespace("dimension");
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private record Cell(int x, int y, int z) {}

    private final ResourceKey<Level> dimension;
    private final Set<Cell> solid = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }

    public void setSolid(int x, int y, int z) {
        solid.add(new Cell(x, y, z));
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        return entities.stream().filter(entity -> entity != except
                && entity.getBoundingBox().intersects(area) && predicate.test(entity)).toList();
    }

    /** The first solid block the segment enters (a voxel walk), or a miss at its end. */
    public HitResult clip(ClipContext context) {
        // Treats every solid cell as a full cube and ignores the block and fluid modes; Minecraft
        // tests each block's shape and returns a BlockHitResult with the face and block position.
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        double[] start = {from.x, from.y, from.z};
        double[] d = {delta.x, delta.y, delta.z};
        int[] cell = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        double[] next = new double[3];
        double[] step = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = d[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[axis]);
            next[axis] = d[axis] > 0 ? (cell[axis] + 1 - start[axis]) / d[axis]
                    : d[axis] < 0 ? (start[axis] - cell[axis]) / -d[axis] : Double.POSITIVE_INFINITY;
        }
        double t = 0;
        while (t <= 1) {
            if (solid.contains(new Cell(cell[0], cell[1], cell[2]))) {
                return new HitResult(HitResult.Type.BLOCK, from.add(delta.scale(t)));
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[axis];
            next[axis] += step[axis];
            cell[axis] += d[axis] > 0 ? 1 : -1;
        }
        return new HitResult(HitResult.Type.MISS, context.getTo());
    }
}
