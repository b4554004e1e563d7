package javax.microedition.midlet;

import gowb.Platform;

/** Base dos jogos. O host dirige o ciclo de vida pelos métodos estáticos {@code callStart}, {@code callPause}
 * e {@code callDestroy}. */
public abstract class MIDlet {
    protected MIDlet() {
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /** Encerramento via {@code Platform.exit()}. */
    public final void notifyDestroyed() {
        // destroyApp is not called here; the exit is immediate.
        Platform.exit();
    }

    public final void notifyPaused() {}

    public final void resumeRequest() {}

    /** Nenhuma propriedade de aplicação disponível. */
    public final String getAppProperty(String key) {
        return null;
    }

    /** Nenhuma requisição de plataforma é atendida. */
    public final boolean platformRequest(String url) {
        return false;
    }

    /** Sempre permitido. */
    public final int checkPermission(String permission) {
        // 1 means allowed, for any permission string.
        return 1;
    }

    public static void callStart(MIDlet m) throws MIDletStateChangeException {
        // MIDletStateChangeException propagates to the host.
        m.startApp();
    }

    public static void callPause(MIDlet m) {
        m.pauseApp();
    }

    public static void callDestroy(MIDlet m) {
        try {
            // Always called as unconditional. Any Throwable is printed and swallowed, so the
            // host's shutdown continues.
            m.destroyApp(true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
