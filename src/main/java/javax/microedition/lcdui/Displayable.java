package javax.microedition.lcdui;

/** O que pode ir para a tela com {@link Display#setCurrent}. */
public abstract class Displayable {
}
