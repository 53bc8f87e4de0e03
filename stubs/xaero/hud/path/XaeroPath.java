// Stand-in for Xaero's XaeroPath: the path naming a world's saved map (server, world, multiworld).
package xaero.hud.path;

public record XaeroPath(String path) {
}
