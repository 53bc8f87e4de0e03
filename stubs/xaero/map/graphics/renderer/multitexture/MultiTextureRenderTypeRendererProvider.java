// Stand-in for Xaero's World Map MultiTextureRenderTypeRendererProvider: texture batching (nothing is drawn here).
package xaero.map.graphics.renderer.multitexture;

public class MultiTextureRenderTypeRendererProvider {
}
