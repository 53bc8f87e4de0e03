// Stand-in for Xaero's MinimapElementOverMapRendererHandler: the renderers drawn over the minimap. Each
// element is placed by its world offset from the map's centre times the zoom; one past the map's edge is
// pinned to the edge and drawn as out of bounds.
package xaero.hud.minimap.element.render.over;

import java.util.ArrayList;
import java.util.List;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.hud.minimap.element.render.MinimapElementGraphics;
import xaero.hud.minimap.element.render.MinimapElementReader;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderProvider;
import xaero.hud.minimap.element.render.MinimapElementRenderer;
import xaero.lib.client.graphics.XaeroBufferProvider;

public class MinimapElementOverMapRendererHandler {
    private static final MinimapElementRenderLocation LOCATION = MinimapElementRenderLocation.OVER_MINIMAP;

    private final List<MinimapElementRenderer<?, ?>> renderers = new ArrayList<>();
    private final XaeroBufferProvider buffers = new XaeroBufferProvider();
    private final MultiTextureRenderTypeRendererProvider textures = new MultiTextureRenderTypeRendererProvider();

    public void add(MinimapElementRenderer<?, ?> renderer) {
        renderers.add(renderer);
    }

    public void render(MinimapElementRenderInfo info, MinimapElementGraphics graphics, int centerX, int centerY,
                       int radius, double zoom, float partialTick) {
        for (MinimapElementRenderer<?, ?> renderer : renderers) {
            if (renderer.shouldRender(LOCATION)) render(renderer, info, graphics, centerX, centerY, radius, zoom, partialTick);
        }
    }

    private <E, C> void render(MinimapElementRenderer<E, C> renderer, MinimapElementRenderInfo info,
                               MinimapElementGraphics graphics, int centerX, int centerY, int radius, double zoom,
                               float partialTick) {
        MinimapElementReader<E, C> reader = renderer.getElementReader();
        MinimapElementRenderProvider<E, C> provider = renderer.getProvider();
        C context = renderer.getContext();
        renderer.preRender(info, buffers, textures);
        provider.begin(LOCATION, context);
        while (provider.hasNext(LOCATION, context)) {
            E element = provider.getNext(LOCATION, context);
            if (reader.isHidden(element, context)) continue;
            double offsetX = (reader.getRenderX(element, context, partialTick) - info.renderPos.x) * zoom;
            double offsetZ = (reader.getRenderZ(element, context, partialTick) - info.renderPos.z) * zoom;
            double distance = Math.max(Math.abs(offsetX), Math.abs(offsetZ));
            boolean outOfBounds = distance > radius;
            double pin = outOfBounds ? radius / distance : 1.0D;
            renderer.renderElement(element, false, outOfBounds, 0.0D, 1.0F, centerX + offsetX * pin,
                    centerY + offsetZ * pin, info, graphics, buffers);
        }
        provider.end(LOCATION, context);
        renderer.postRender(info, buffers, textures);
    }
}
