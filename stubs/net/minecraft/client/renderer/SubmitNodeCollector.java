// Stand-in for Minecraft's SubmitNodeCollector: nothing is drawn; what is submitted for a frame is
// recorded with the transform it was submitted under.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class SubmitNodeCollector {
    public record Submitted(String what, Matrix4f pose, int color) {}

    public final List<Submitted> submitted = new ArrayList<>();

    public void submit(String what, Matrix4f pose, int color) {
        submitted.add(new Submitted(what, new Matrix4f(pose), color));
    }
}
