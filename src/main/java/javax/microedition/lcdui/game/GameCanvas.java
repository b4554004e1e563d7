package javax.microedition.lcdui.game;

import gowb.Platform;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Backbuffer do usuário + {@code flushGraphics()} apresentando na janela e o polling de teclas. {@code
 * getKeyStates} acumula (OR) o estado atual com edges de PRESS desde a última chamada — sem edge um toque que
 * dura menos que o intervalo entre dois ticks é perdido. */
public abstract class GameCanvas extends Canvas {
    /**
     * Each constant equals 1 << game action, so the values from gameActionBit line up with them.
     * For example, action 1 gives 2 (UP_PRESSED) and action 8 gives 256 (FIRE_PRESSED).
     */
    public static final int UP_PRESSED = 2;
    public static final int DOWN_PRESSED = 64;
    public static final int LEFT_PRESSED = 4;
    public static final int RIGHT_PRESSED = 32;
    public static final int FIRE_PRESSED = 256;
    public static final int GAME_A_PRESSED = 512;
    public static final int GAME_B_PRESSED = 1024;
    public static final int GAME_C_PRESSED = 2048;
    public static final int GAME_D_PRESSED = 4096;

    /**
     * The back buffer is full screen. The pixel array is allocated once and reused on every flush.
     */
    private final Image buffer = Image.createImage(Platform.width, Platform.height);
    private final int[] pixels = new int[Platform.width * Platform.height];
    /**
     * keyStates is volatile so that bits set in the dispatch methods are seen by whichever thread
     * polls getKeyStates. The latch is atomic, so a press that lands between reading and clearing
     * it is not lost.
     */
    private volatile int keyStates;
    private final AtomicInteger latched = new AtomicInteger();

    protected GameCanvas(boolean suppressKeyEvents) {
        // suppressKeyEvents é ignorado.
    }

    protected Graphics getGraphics() {
        return buffer.getGraphics();
    }

    public void flushGraphics() {
        // Copies the whole buffer row-major, with a scan length of one screen width.
        buffer.getRGB(pixels, 0, Platform.width, 0, 0, Platform.width, Platform.height);
        Platform.present(pixels, Platform.width, Platform.height);
    }

    public void flushGraphics(int x, int y, int width, int height) {
        // The rectangle is ignored and the full screen is always presented.
        flushGraphics();
    }

    public int getKeyStates() {
        // If a key is pressed and released between two calls, its bit is gone from keyStates but
        // still in latched, so it is reported once.
        // Held keys keep reporting through keyStates after the latch is cleared.
        return keyStates | latched.getAndSet(0);
    }

    /** Desenha o backbuffer inteiro no {@code Graphics} recebido (âncora TOP | LEFT). */
    @Override
    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Marca o bit da ação de jogo no estado atual e no latch de PRESS. */
    @Override
    public void dispatchKeyPressed(int keyCode) {
        int bit = gameActionBit(keyCode);
        keyStates |= bit;
        latched.getAndAccumulate(bit, (a, b) -> a | b);
        super.dispatchKeyPressed(keyCode);
    }

    /** Limpa o bit da ação de jogo do estado atual (o latch fica até o próximo {@code getKeyStates}). */
    @Override
    public void dispatchKeyReleased(int keyCode) {
        keyStates &= ~gameActionBit(keyCode);
        super.dispatchKeyReleased(keyCode);
    }

    private int gameActionBit(int keyCode) {
        int action = getGameAction(keyCode);
        // Game action 0 means the key has no game action, so it sets and clears no bit.
        return action == 0 ? 0 : 1 << action;
    }
}
