// Stand-in for Xaero's XaeroBufferProvider: vertex buffers for map elements (nothing is drawn here).
package xaero.lib.client.graphics;

public class XaeroBufferProvider {
}
