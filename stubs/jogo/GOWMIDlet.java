/*
 * Substituto do jogo (stand-in): o MIDlet do .jar do jogo, que e' arquivo do usuario e nao vem com o
 * projeto. Codigo nosso, escrito a partir do que o gowb espera do jogo; o build o compila para
 * target/jogo-substituto.jar (stubs/MontaJogo.java).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GOWMIDlet extends MIDlet {
    /** O canvas do jogo; o gowb le daqui o som ligado (campo iy). */
    public static a a;

    public GOWMIDlet() {
    }

    protected void startApp() {
        if (a == null) {
            a = new a();
            Display.getDisplay(this).setCurrent(a);
            new Thread(a).start();
        }
    }

    protected void pauseApp() {
        if (a != null) a.pausa();
    }

    protected void destroyApp(boolean incondicional) {
        if (a != null) a.salva();
    }
}
