package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/** A tela do aparelho: uma só, que guarda o {@link Displayable} atual. */
public class Display {
    private static final Display TELA = new Display();
    private static volatile Displayable atual;

    private Display() {
    }

    public static Display getDisplay(MIDlet m) {
        return TELA;
    }

    public void setCurrent(Displayable d) {
        atual = d;
    }

    /** O último {@link Displayable} posto na tela, ou null. */
    public static Displayable current() {
        return atual;
    }
}
