// Stand-in for Xaero's MapElementGraphics: draws World Map elements through a pose onto the GUI.
package xaero.map.element;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Vector3f;

public class MapElementGraphics {
    private final PoseStack pose = new PoseStack();
    private final GuiGraphicsExtractor graphics;

    public MapElementGraphics(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector3f from = pose.pose().transformPosition(x0, y0, 0, new Vector3f());
        Vector3f to = pose.pose().transformPosition(x1, y1, 0, new Vector3f());
        graphics.fill(Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y), color);
    }
}
