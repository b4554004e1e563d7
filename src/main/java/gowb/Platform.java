package gowb;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Seams between the original game logic and the emulated environment. The
 * patcher redirects the MIDP calls it needs here; the runtime consults the
 * mutable statics below.
 */
public final class Platform {
    private Platform() {
    }

    public static int width = 240;
    public static int height = 320;
    /** Display width the game logic sees (240 is the original). */
    public static int larguraJogo = 240;
    public static Path saveDir = Paths.get("save");
    public static boolean audio = true;
    public static boolean efeitosRealcados = true;
    /** Optional soundfont file. */
    public static Path soundfont;
    /** Per-frame timing of the game's loop (patched into the game class
     * constructor). Default: 40 ms. */
    public static int frameMs = 40;

    /** Receives every presented frame. */
    public interface FrameListener {
        void onFrame(int[] argb, int width, int height, long frameNo);
    }

    public static volatile FrameListener listener;

    /** Run once by {@link #exit()} before the JVM exits. */
    public static volatile Runnable onExit;

    private static final Object frameLock = new Object();
    /**
     * Copy of the last frame, reallocated only when w*h changes.
     */
    private static int[] front = new int[0];
    private static int frontW;
    private static int frontH;
    /**
     * Frame numbers start at 1, and 0 means no frame yet (see latestFrame).
     */
    private static long frameNo;

    /** Single-thread event executor: a single thread preserves the order of
     * key-down/up events. */
    public static final ExecutorService events =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "midp-eventos");
                t.setDaemon(true);   // must not prevent JVM exit
                return t;
            });

    public static volatile boolean ritmoTela;

    /** Set by {@link #vsync()} when frames can be paced to the display. */
    public static volatile boolean pacing;

    /** Presents a frame (copied) and paces to vsync when enabled. */
    public static void present(int[] argb, int w, int h) {
        present(argb, w, h, true);
    }

    /** Same as {@link #present(int[], int, int)}, but only waits for vsync
     * when {@code pace} is true. */
    public static void present(int[] argb, int w, int h, boolean pace) {
        long frame;
        synchronized (frameLock) {
            if (front.length != w * h) {
                front = new int[w * h];
            }
            // argb must hold at least w*h values.
            System.arraycopy(argb, 0, front, 0, w * h);
            frontW = w;
            frontH = h;
            frame = ++frameNo;
            // Wakes threads blocked in esperaQuadro.
            frameLock.notifyAll();
        }
        // The listener runs outside the lock, on the presenting thread, and receives the caller's
        // array, not the copy.
        FrameListener l = listener;
        if (l != null) {
            l.onFrame(argb, w, h, frame);
        }
        if (pacing && pace) {
            esperaVsync();
        }
    }

    private static volatile int vsyncDivisor = 1;
    private static final Object vsyncLock = new Object();

    private static long vsyncTick;                      // contador de vsyncs
    private static long vsyncVisto;                     // vsync ate o qual o quadro foi liberado
    private static long vsyncUltimo;
    private static double vsyncMedia = 16.7;            // media movel (ms)
    private static int vsyncAmostras;

    /** Deadline (ns) at which the next frame may start. */
    private static long proximoQuadro;

    /** When set, game time advances only through {@link #sleep(long)}. */
    public static volatile boolean virtualClock;

    /** Called at each display vsync: measures the refresh interval and
     * decides whether frames are paced to the display. */
    public static void vsync() {
        long agora = System.nanoTime();
        synchronized (vsyncLock) {
            if (vsyncUltimo != 0) {
                double dt = (agora - vsyncUltimo) / 1000000.0;
                // Intervals outside 2–100 ms stay out of the average, but the divisor below is
                // still recomputed.
                if (dt > 2 && dt < 100) {
                    // the first 10 samples replace the average outright
                    vsyncMedia = vsyncAmostras < 10 ? dt : vsyncMedia * 0.95 + dt * 0.05;
                    vsyncAmostras++;
                }
                // vsyncs per game frame
                int d = Math.max(1, (int) Math.ceil((frameMs - 0.5) / vsyncMedia));
                vsyncDivisor = d;
                // Needs 30 samples and a paced period within 15% of frameMs. At 60 Hz, 3 × 16.7 =
                // 50.1 ms exceeds 46 ms, so pacing stays off. At 100 Hz, 4 × 10 = 40 ms turns it
                // on.
                pacing = ritmoTela && vsyncAmostras >= 30
                        && d * vsyncMedia <= frameMs * 1.15;
            }
            // The first call only records the time.
            vsyncUltimo = agora;
            vsyncTick++;
            vsyncLock.notifyAll();
        }
    }

    /** Measured refresh rate (Hz). */
    public static double hzTela() {
        // About 59.9 until real samples arrive.
        return 1000.0 / vsyncMedia;
    }

    /** Frame sleep of the game loop: skipped while paced to vsync, otherwise
     * waits for a fixed frame deadline (or plain {@link #sleep(long)} for
     * longer sleeps and the virtual clock). */
    public static void sleepQuadro(long ms) throws InterruptedException {
        // While paced, present() already waits for vsync, so frame sleeps are skipped.
        if (pacing && ms <= frameMs) {
            return;
        }
        if (!virtualClock && ms <= frameMs) {
            long agora = System.nanoTime();
            long quadro = frameMs * 1000000L;
            // Advancing the deadline by one frame, rather than from now, keeps overshoot from
            // accumulating.
            proximoQuadro += quadro;
            // deadline too far off: restart from now
            if (proximoQuadro < agora - quadro || proximoQuadro > agora + quadro) {
                // With frameMs 40, a deadline more than 40 ms behind or ahead is reset to now +
                // ms.
                proximoQuadro = agora + Math.max(ms, 0L) * 1000000L;
            }
            // Sleeps in 1 ms steps until about 2 ms remain, then spins to hit the deadline
            // closely.
            while (proximoQuadro - System.nanoTime() > 2000000L) {
                Thread.sleep(1L);
            }
            while (System.nanoTime() < proximoQuadro) {
                Thread.onSpinWait();
            }
            return;
        }
        sleep(ms);
    }

    /** Waits up to {@code timeoutMs} for a frame newer than {@code frame}. */
    public static void esperaQuadro(long frame, long timeoutMs) {
        synchronized (frameLock) {
            // Returns at once if a newer frame exists. It waits only once, so it can return on
            // timeout or spurious wakeup with no new frame.
            if (frameNo != frame) {
                return;
            }
            try {
                frameLock.wait(timeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits (up to 100 ms) until vsyncDivisor vsyncs passed since the last frame. */
    private static void esperaVsync() {
        synchronized (vsyncLock) {
            // The total wait is capped at 100 ms, so a stalled vsync source cannot block
            // presenting.
            long limite = System.nanoTime() + 100000000L;
            while (vsyncTick < vsyncVisto + vsyncDivisor) {
                long resta = limite - System.nanoTime();
                if (resta <= 0L) {
                    break;
                }
                try {
                    vsyncLock.wait(Math.max(1L, resta / 1000000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Recorded even after a timeout, so the next frame counts its vsyncs from here.
            vsyncVisto = vsyncTick;
        }
    }

    /** Copies the latest frame into {@code argb}; returns its number, or 0
     * if there is none or the array is too small. */
    public static long latestFrame(int[] argb) {
        synchronized (frameLock) {
            // Only pixels are copied, so the caller must know the frame size.
            if (frameNo == 0L || argb.length < front.length) {
                return 0L;
            }
            System.arraycopy(front, 0, argb, 0, front.length);
            return frameNo;
        }
    }

    public static long frameCount() {
        synchronized (frameLock) {
            return frameNo;
        }
    }

    private static final AtomicLong vclock = new AtomicLong(1_000_000);

    /** Dispatches keys on the calling thread instead of the event executor. */
    public static volatile boolean syncKeys;

    /** Key event → current MIDP canvas. */
    public static void key(int midp, boolean press) {
        Runnable r = () -> {
            if (Display.current() instanceof Canvas c) {
                if (press) c.dispatchKeyPressed(midp);
                else c.dispatchKeyReleased(midp);
            }
        };
        // The single-thread executor keeps presses and releases in order. With syncKeys, the
        // caller's thread dispatches instead. Events are dropped when the current Displayable is
        // not a Canvas.
        if (syncKeys) r.run();
        else events.execute(r);
    }

    /** Game time in ms: wall-clock, or the virtual clock. */
    public static long now() {
        return virtualClock ? vclock.get() : System.currentTimeMillis();
    }

    /** Sleeps the calling thread; with the virtual clock it only advances
     * the clock and yields. */
    public static void sleep(long ms) throws InterruptedException {
        if (!virtualClock) {
            Thread.sleep(ms);
            return;
        }
        // Negative values are clamped so the virtual clock never goes back.
        vclock.addAndGet(Math.max(ms, 0));
        Thread.yield();
    }

    /** Loads a resource by absolute path (a leading "/" is added if missing): the game's jar
     * first, then the classpath. */
    public static InputStream resource(String name) {
        // An absolute name resolves from the classpath root rather than from Platform's package.
        if (!name.startsWith("/")) name = "/" + name;
        return Hooks.resource(Platform.class, name);
    }

    /** Guards {@link #exit()}: only the first call runs. */
    public static volatile boolean desligando;

    public static void exit() {
        if (desligando) return;
        desligando = true;
        Runnable hook = onExit;
        if (hook != null) hook.run();
        System.exit(0);
    }
}
