/*
 * Each update call merges keyboard keys and every joystick mapped as a gamepad into logical
 * buttons. It maps those to phone key codes, using one layout while Hooks.estado() reports state
 * 100 and another for any other value, including -1 when the state cannot be read. held survives
 * between calls. Only changes are passed to Platform.key: all releases first, then all presses.
 */
package gowb;

import java.util.Arrays;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * Teclado/controle do PC virando as teclas do celular; o mapeamento muda
 * conforme o estado do jogo.
 */
final class Input {
    /**
     * Directional and soft keys use negative codes, while '*' and '#' use their character codes.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            FIRE = -5, LSK = -6, RSK = -7, STAR = '*', POUND = '#';
    private static final int ST_JOGANDO = 100;

    /** Código de tecla do jogo para um índice de {@code held}. */
    private static int code(int game) {
        // held is indexed by absolute value: FIRE -5 sits at 5, '*' at 42, digits at 48 to 57.
        // code reverses this, turning indices below 10 negative, so 5 gives back -5.
        return game < 10 ? -game : game;
    }

    /** Índice em {@code held} para um código de tecla do jogo. */
    private static int index(int game) {
        return game < 0 ? -game : game;
    }

    private static void set(boolean[] pressed, int game, boolean down) {
        // Only ever sets true, so several inputs mapped to one key combine as an OR.
        if (down) pressed[index(game)] = true;
    }

    private final long window;
    private final GLFWGamepadState pad = GLFWGamepadState.create();
    private final boolean[] held = new boolean[256];

    Input(long window) {
        this.window = window;
    }

    /** Estados do jogo tratados como pausa (102 e 105). */
    private static boolean pausa(int estado) {
        return estado == 102 || estado == 105;
    }

    /** Estado atual do jogo, pra o controle se adaptar a cada estado. */
    private int gameState() {
        return Hooks.estado();
    }

    private boolean key(int k) {
        return GLFW.glfwGetKey(window, k) == GLFW.GLFW_PRESS;
    }

    /**
     * Sizes match GLFW's 15 gamepad buttons and 6 axes.
     */
    private final boolean[] buttons = new boolean[15];
    private final float[] axes = new float[6];

    private boolean btn(boolean padOk, int index) {
        return padOk && buttons[index];
    }

    private float ax(boolean padOk, int index) {
        return padOk ? axes[index] : 0;
    }

    void update() {
        Arrays.fill(buttons, false);
        Arrays.fill(axes, 0);
        // gatilho em repouso = -1, não 0
        axes[GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER] = axes[GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER] = -1;
        // Junta o estado de todos os joysticks mapeados como gamepad.
        boolean padOk = false;
        // Summary of connected joysticks, printed only when it differs from the previous call.
        StringBuilder visto = new StringBuilder();
        for (int j = 0; j <= GLFW.GLFW_JOYSTICK_LAST; j++) {
            if (!GLFW.glfwJoystickPresent(j)) continue;
            visto.append(j).append(':').append(GLFW.glfwGetJoystickName(j))
                    .append(GLFW.glfwJoystickIsGamepad(j) ? " [pad]"
                            : " [sem mapa " + GLFW.glfwGetJoystickGUID(j) + "]")
                    .append("; ");
            // Joysticks without a gamepad mapping, or whose state read fails, add nothing.
            if (!GLFW.glfwJoystickIsGamepad(j) || !GLFW.glfwGetGamepadState(j, pad)) continue;
            padOk = true;
            for (int i = 0; i < buttons.length; i++) buttons[i] |= pad.buttons(i) == GLFW.GLFW_PRESS;
            for (int i = 0; i < axes.length; i++) {
                float v = pad.axes(i);
                // Across pads, triggers keep the highest value and sticks keep the value with the
                // largest magnitude: left X of -0.2 on one pad and 0.8 on another gives 0.8.
                if ((i == GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER || i == GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER)
                        ? v > axes[i] : Math.abs(v) > Math.abs(axes[i])) {
                    axes[i] = v;
                }
            }
        }
        if (!visto.toString().equals(ultimoVisto)) {
            ultimoVisto = visto.toString();
            System.out.println("[controles] " + (ultimoVisto.isEmpty() ? "nenhum" : ultimoVisto));
        }
        // With no pad, ax returns 0, so every stick and trigger test below stays false.
        float lx = ax(padOk, GLFW.GLFW_GAMEPAD_AXIS_LEFT_X);
        float ly = ax(padOk, GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y);
        float trigE = ax(padOk, GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER);
        float trigD = ax(padOk, GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER);
        boolean esq = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT) || lx < -0.5f || key(GLFW.GLFW_KEY_LEFT);
        boolean dir = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT) || lx > 0.5f || key(GLFW.GLFW_KEY_RIGHT);
        boolean cima = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP) || key(GLFW.GLFW_KEY_UP);
        boolean baixo = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN) || key(GLFW.GLFW_KEY_DOWN);
        boolean a = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_A) || key(GLFW.GLFW_KEY_Z) || key(GLFW.GLFW_KEY_SPACE);
        boolean bb = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_B) || key(GLFW.GLFW_KEY_ESCAPE) || key(GLFW.GLFW_KEY_BACKSPACE);
        boolean x = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_X) || key(GLFW.GLFW_KEY_X);
        boolean y = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_Y) || key(GLFW.GLFW_KEY_A);
        // A trigger pulled past 0.3 counts as the bumper.
        boolean lb = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER) || trigE > 0.3f || key(GLFW.GLFW_KEY_C);
        boolean rb = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER) || trigD > 0.3f;
        boolean back = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_BACK) || key(GLFW.GLFW_KEY_S);
        boolean st = btn(padOk, GLFW.GLFW_GAMEPAD_BUTTON_START) || key(GLFW.GLFW_KEY_ENTER);

        // Rebuilt from scratch each call, so anything not set now counts as released.
        boolean[] p = new boolean[256];
        int estado = gameState();
        if (estado == ST_JOGANDO) {
            // Jogando: A também sobe, B/LB/stick pra baixo descem, R1 também é FIRE.
            set(p, LEFT, esq);
            set(p, RIGHT, dir);
            set(p, UP, a || cima);
            set(p, DOWN, bb || lb || baixo || ly > 0.7f);
            set(p, FIRE, x || rb);
            set(p, LSK, y);
            set(p, POUND, back);
            set(p, RSK, st);
        } else {
            // Menus: A/Y confirmam; Start confirma, ou volta se o jogo estiver em pausa.
            set(p, LEFT, esq);
            set(p, RIGHT, dir);
            set(p, UP, cima || ly < -0.6f);
            set(p, DOWN, baixo || ly > 0.6f);
            set(p, LSK, a || y || st && !pausa(estado));
            set(p, FIRE, x);
            set(p, RSK, bb || st && pausa(estado));
        }

        // Teclado numérico: dígitos, * e /.
        for (int d = 0; d <= 9; d++) {
            // Numpad digit d maps to key '0' + d.
            if (key(GLFW.GLFW_KEY_KP_0 + d)) set(p, '0' + d, true);
        }
        if (key(GLFW.GLFW_KEY_KP_MULTIPLY)) set(p, STAR, true);
        if (key(GLFW.GLFW_KEY_KP_DIVIDE)) set(p, POUND, true);
        // Q e W também fazem as teclas de contexto.
        if (key(GLFW.GLFW_KEY_Q)) set(p, LSK, true);
        if (key(GLFW.GLFW_KEY_W)) set(p, RSK, true);

        // Releases go out before presses, and keys held on both calls send nothing.
        for (int k = 0; k < held.length; k++) {
            if (held[k] && !p[k]) {
                held[k] = false;
                Platform.key(code(k), false);
            }
        }
        for (int k = 0; k < held.length; k++) {
            if (!held[k] && p[k]) {
                held[k] = true;
                Platform.key(code(k), true);
            }
        }
    }

    /**
     * Starts empty, so with no joysticks connected nothing is printed on the first call.
     */
    private String ultimoVisto = "";
}
