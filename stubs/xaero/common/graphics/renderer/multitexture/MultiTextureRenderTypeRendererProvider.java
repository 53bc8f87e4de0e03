// Stand-in for Xaero's Minimap MultiTextureRenderTypeRendererProvider: texture batching (nothing is drawn here).
package xaero.common.graphics.renderer.multitexture;

public class MultiTextureRenderTypeRendererProvider {
}
