// Stand-in for Xaero's MinimapElementRenderer: draws one kind of element on the minimap, read by its
// reader from what its provider hands out, with its own context.
package xaero.hud.minimap.element.render;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.lib.client.graphics.XaeroBufferProvider;

public abstract class MinimapElementRenderer<E, C> {
    protected final MinimapElementReader<E, C> elementReader;
    protected final MinimapElementRenderProvider<E, C> provider;
    protected final C context;

    protected MinimapElementRenderer(MinimapElementReader<E, C> elementReader,
                                     MinimapElementRenderProvider<E, C> provider, C context) {
        this.elementReader = elementReader;
        this.provider = provider;
        this.context = context;
    }

    public MinimapElementReader<E, C> getElementReader() { return elementReader; }
    public MinimapElementRenderProvider<E, C> getProvider() { return provider; }
    public C getContext() { return context; }

    public abstract boolean shouldRender(MinimapElementRenderLocation location);

    public abstract void preRender(MinimapElementRenderInfo info, XaeroBufferProvider buffers,
                                   MultiTextureRenderTypeRendererProvider textures);

    public abstract void postRender(MinimapElementRenderInfo info, XaeroBufferProvider buffers,
                                    MultiTextureRenderTypeRendererProvider textures);

    public abstract boolean renderElement(E element, boolean highlighted, boolean outOfBounds, double depth,
                                          float scale, double partialX, double partialY,
                                          MinimapElementRenderInfo info, MinimapElementGraphics graphics,
                                          XaeroBufferProvider buffers);
}
