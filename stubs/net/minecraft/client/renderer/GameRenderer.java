// Stand-in for Minecraft's GameRenderer: the main camera (first person, at the player's eyes), the
// projection of world points to the screen (70 degree field of view, the window's aspect ratio), the
// look-at pick, one level frame (extraction, then submission, with Fabric's level events) and one frame
// of the open screen.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public class GameRenderer {
    private static final double FOV_DEGREES = 70.0D;
    private static final double PICK_RANGE = 4.5D;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() {
        if (minecraft.player != null) mainCamera.setup(minecraft.player);
        return mainCamera;
    }

    /** The point in normalised device coordinates (-1..1, y up); behind the camera the signs flip. */
    public Vec3 projectPointToScreen(Vec3 point) {
        Camera camera = mainCamera();
        Vec3 offset = point.subtract(camera.position());
        double depth = dot(offset, camera.forwardVector());
        double right = -dot(offset, camera.leftVector());
        double up = dot(offset, camera.upVector());
        double tan = Math.tan(Math.toRadians(FOV_DEGREES / 2));
        double aspect = (double) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        return new Vec3(right / (depth * tan * aspect), up / (depth * tan), depth);
    }

    /** What the player looks at within reach, as the game picks it each tick. */
    public void pick(float partialTick) {
        minecraft.hitResult = minecraft.player == null || minecraft.level == null ? null
                : minecraft.player.pick(PICK_RANGE, partialTick, false);
    }

    /** One frame of the level: extract its state, then collect what is submitted to draw it. */
    public SubmitNodeCollector renderLevel(DeltaTracker deltaTracker) {
        LevelRenderState state = new LevelRenderState();
        Camera camera = mainCamera();
        state.cameraRenderState.pos = camera.position();
        LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction(
                new ExtractionContext(minecraft.level, camera, deltaTracker, state));
        SubmitNodeCollector collector = new SubmitNodeCollector();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(
                new RenderContext(state, new PoseStack(), collector));
        return collector;
    }

    /** One frame of the open screen: Fabric's beforeExtract for it, then the screen draws itself. */
    public void extractScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Screen screen = minecraft.gui.screen();
        ScreenEvents.beforeExtract(screen).invoker().beforeExtract(screen, graphics, mouseX, mouseY, partialTick);
        screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private static double dot(Vec3 a, Vector3fc b) {
        return a.x * b.x() + a.y * b.y() + a.z * b.z();
    }

    private record ExtractionContext(ClientLevel level, Camera camera, DeltaTracker deltaTracker,
                                     LevelRenderState levelState) implements LevelExtractionContext {}

    private record RenderContext(LevelRenderState levelState, PoseStack poseStack,
                                 SubmitNodeCollector submitNodeCollector) implements LevelRenderContext {}
}
