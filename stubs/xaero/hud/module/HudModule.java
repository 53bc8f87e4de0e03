// Stand-in for Xaero's HudModule: a HUD module with its session in the current world (none outside one).
package xaero.hud.module;

public class HudModule<S> {
    private S currentSession;

    public S getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(S session) {
        currentSession = session;
    }
}
