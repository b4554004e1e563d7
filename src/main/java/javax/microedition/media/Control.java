package javax.microedition.media;

/** Controle obtido de um {@link Player} por {@code getControl}. */
public interface Control {
}
