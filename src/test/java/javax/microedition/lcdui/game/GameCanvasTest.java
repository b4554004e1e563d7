package javax.microedition.lcdui.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import gowb.Platform;

import org.junit.jupiter.api.Test;

/** Teclas do Platform ao GameCanvas: ações de jogo, estados e o latch de toque curto. */
class GameCanvasTest {
    private static final class Tela extends GameCanvas {
        final List<Integer> teclas = new ArrayList<>();

        Tela() {
            super(false);
        }

        @Override
        protected void keyPressed(int k) {
            teclas.add(k);
        }
    }

    @Test
    void acoesDeJogoDasTeclasDoTelefone() {
        Tela t = new Tela();
        int[][] casos = {{-1, Canvas.UP}, {'8', Canvas.DOWN}, {-3, Canvas.LEFT}, {'6', Canvas.RIGHT},
            {-5, Canvas.FIRE}, {'5', Canvas.FIRE}, {'1', Canvas.GAME_A}, {'9', Canvas.GAME_D},
            {-6, 0}, {-7, 0}, {'#', 0}, {'0', 0}};
        for (int[] c : casos) assertEquals(c[1], t.getGameAction(c[0]), "tecla " + c[0]);
    }

    @Test
    void estadosDasTeclasEToqueCurto() {
        Tela t = new Tela();
        Display.getDisplay(null).setCurrent(t);
        Platform.syncKeys = true;
        Platform.key(-1, true);
        assertEquals(GameCanvas.UP_PRESSED, t.getKeyStates());
        assertEquals(GameCanvas.UP_PRESSED, t.getKeyStates());   // segurada continua
        Platform.key(-1, false);
        assertEquals(0, t.getKeyStates());
        // Apertada e solta entre duas leituras: aparece uma vez.
        Platform.key(-5, true);
        Platform.key(-5, false);
        assertEquals(GameCanvas.FIRE_PRESSED, t.getKeyStates());
        assertEquals(0, t.getKeyStates());
        // Tecla de contexto: sem ação de jogo, mas chega ao keyPressed.
        Platform.key(-6, true);
        assertEquals(0, t.getKeyStates());
        assertEquals(List.of(-1, -5, -6), t.teclas);
    }
}
