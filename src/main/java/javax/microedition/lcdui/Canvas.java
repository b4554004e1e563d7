/*
 * Abstract game screen that maps raw key codes to game actions and passes key presses and releases
 * from outside callers to protected hooks. The hooks do nothing unless a subclass overrides them,
 * and every subclass must supply paint.
 */
package javax.microedition.lcdui;

/** Tela desenhada pelo jogo; as teclas chegam por {@link #dispatchKeyPressed}. */
public abstract class Canvas extends Displayable {
    public static final int UP = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int DOWN = 6;
    public static final int FIRE = 8;
    public static final int GAME_A = 9;
    public static final int GAME_B = 10;
    public static final int GAME_C = 11;
    public static final int GAME_D = 12;

    protected Canvas() {
    }

    /** Ação de jogo da tecla: setas e FIRE (-1..-5) ou o teclado do telefone; 0 se não houver. */
    public int getGameAction(int keyCode) {
        // Negative codes -1 to -5 are the arrow and fire keys, and phone digits are matched by
        // their character values, so '2' is 50. For example, keyCode 50 gives UP (1), and any
        // unlisted code, including 0, gives 0.
        switch (keyCode) {
            case -1: case '2': return UP;
            case -2: case '8': return DOWN;
            case -3: case '4': return LEFT;
            case -4: case '6': return RIGHT;
            case -5: case '5': return FIRE;
            case '1': return GAME_A;
            case '3': return GAME_B;
            case '7': return GAME_C;
            case '9': return GAME_D;
            default: return 0;
        }
    }

    public void dispatchKeyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    public void dispatchKeyReleased(int keyCode) {
        keyReleased(keyCode);
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected abstract void paint(Graphics g);
}
