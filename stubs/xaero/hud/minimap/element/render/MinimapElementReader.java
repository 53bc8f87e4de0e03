// Stand-in for Xaero's MinimapElementReader: reads an element's world position, boxes and menu texts.
package xaero.hud.minimap.element.render;

import net.minecraft.client.Minecraft;

public abstract class MinimapElementReader<E, C> {
    public abstract boolean isHidden(E element, C context);

    public abstract double getRenderX(E element, C context, float partialTick);

    public abstract double getRenderY(E element, C context, float partialTick);

    public abstract double getRenderZ(E element, C context, float partialTick);

    public abstract int getInteractionBoxLeft(E element, C context, float partialTick);

    public abstract int getInteractionBoxRight(E element, C context, float partialTick);

    public abstract int getInteractionBoxTop(E element, C context, float partialTick);

    public abstract int getInteractionBoxBottom(E element, C context, float partialTick);

    public abstract int getRenderBoxLeft(E element, C context, float partialTick);

    public abstract int getRenderBoxRight(E element, C context, float partialTick);

    public abstract int getRenderBoxTop(E element, C context, float partialTick);

    public abstract int getRenderBoxBottom(E element, C context, float partialTick);

    public abstract int getLeftSideLength(E element, Minecraft client);

    public abstract String getMenuName(E element);

    public abstract String getFilterName(E element);

    public abstract int getMenuTextFillLeftPadding(E element);

    public abstract int getRightClickTitleBackgroundColor(E element);
}
