// Stand-in for Minecraft's MouseHandler: the cursor position and the window's button presses (action
// 1) and releases (0). With a screen open a press goes through Fabric's screen mouse events to the
// screen at the cursor; in the world the mouse is grabbed and a press clicks the key mappings bound to
// the button. Mixins inject at the head of onButton.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private final Minecraft minecraft;
    private double x;
    private double y;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setCursor(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getScaledXPos(Window window) { return x; }
    public double getScaledYPos(Window window) { return y; }

    public boolean isMouseGrabbed() {
        return minecraft.gui.screen() == null;
    }

    public void onButton(long window, MouseButtonInfo info, int action) {
        if (window != minecraft.getWindow().handle()) return;
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(x, y, info);
        if (screen == null) {
            if (action == 1) KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(info.button()));
        } else if (action == 1) {
            if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) return;
            boolean consumed = screen.mouseClicked(event, false);
            ScreenMouseEvents.afterMouseClick(screen).invoker().afterMouseClick(screen, event, consumed);
        } else if (action == 0) {
            ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, event);
        }
    }
}
