/*
 * Stand-in for the handset vendor's ad service that MainMidlet releases on exit. No ad service
 * exists here and nothing creates one, so GameScreen.adManager stays null.
 */
public final class AdManager {
    public final void release() {
    }
}
