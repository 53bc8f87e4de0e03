// Stand-in for Xaero's MapElementRenderHandler: the renderers of World Map elements. An element is drawn
// where its world x/z falls on the map: its offset from the map's centre times the zoom, in window
// pixels from the window's centre, divided by the GUI scale.
package xaero.map.element;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import xaero.lib.client.graphics.XaeroBufferProvider;
import xaero.map.element.render.ElementReader;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderProvider;
import xaero.map.element.render.ElementRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

public class MapElementRenderHandler {
    private final List<ElementRenderer<?, ?, ?>> renderers = new ArrayList<>();
    private final XaeroBufferProvider buffers = new XaeroBufferProvider();
    private final MultiTextureRenderTypeRendererProvider textures = new MultiTextureRenderTypeRendererProvider();

    public void add(ElementRenderer<?, ?, ?> renderer) {
        renderers.add(renderer);
    }

    public void render(GuiGraphicsExtractor graphics, ElementRenderInfo info, int pixelWidth, int pixelHeight,
                       double guiScale) {
        for (ElementRenderer<?, ?, ?> renderer : renderers) {
            if (renderer.shouldRender(info.location, false)) {
                render(renderer, new MapElementGraphics(graphics), info, pixelWidth, pixelHeight, guiScale);
            }
        }
    }

    private <E, C, R extends ElementRenderer<E, C, R>> void render(ElementRenderer<E, C, R> renderer,
            MapElementGraphics graphics, ElementRenderInfo info, int pixelWidth, int pixelHeight, double guiScale) {
        ElementReader<E, C, R> reader = renderer.getReader();
        ElementRenderProvider<E, C> provider = renderer.getProvider();
        C context = renderer.getContext();
        renderer.preRender(info, buffers, textures, false);
        provider.begin(info.location, context);
        while (provider.hasNext(info.location, context)) {
            E element = provider.getNext(info.location, context);
            if (reader.isHidden(element, context)) continue;
            double x = (pixelWidth / 2 + (reader.getRenderX(element, context, 1.0F) - info.renderPos.x) * info.scale) / guiScale;
            double y = (pixelHeight / 2 + (reader.getRenderZ(element, context, 1.0F) - info.renderPos.z) * info.scale) / guiScale;
            renderer.renderElement(element, false, 0.0D, 1.0F, x, y, info, graphics, buffers, textures);
        }
        provider.end(info.location, context);
        renderer.postRender(info, buffers, textures, false);
    }
}
