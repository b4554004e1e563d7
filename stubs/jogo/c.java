/*
 * Substituto do jogo (stand-in): o motor do jogo, um GameCanvas com o laco de quadros, a tabela de
 * textos RP10 e a fonte bitmap. Codigo nosso, escrito a partir do que o Patcher do gowb procura no
 * motor do jogo.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class c extends GameCanvas implements Runnable {
    /** Tempo de um quadro, em ms; a classe do jogo o define. */
    int q;
    /** Onde o quadro e' desenhado. */
    Graphics tela;
    private static String[] textos;
    private Image fonte;
    private final d[] glifos = new d[96];

    protected c() {
        super(false);
    }

    /** Um quadro do jogo: le as teclas e desenha. */
    protected abstract void passo(Graphics g);

    public void run() {
        long inicio = System.currentTimeMillis();
        tela = getGraphics();
        while (true) {
            passo(tela);
            flushGraphics();
            long resta = q - (System.currentTimeMillis() - inicio);
            try {
                Thread.sleep(resta > 1 ? resta : 1);
            } catch (InterruptedException e) {
                return;
            }
            inicio = System.currentTimeMillis();
        }
    }

    /** Texto n da tabela RP10: quantidade (u2) e os textos em UTF. */
    String t(int n) {
        if (textos == null) {
            try {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/RP10"));
                String[] lidos = new String[in.readUnsignedShort()];
                for (int i = 0; i < lidos.length; i++) lidos[i] = in.readUTF();
                in.close();
                textos = lidos;
            } catch (IOException e) {
                textos = new String[0];
            }
        }
        return n < textos.length ? textos[n] : "";
    }

    /** O glifo do caractere: celulas de 8x10, 16 por linha, de ' ' a '~'. */
    d g(char ch) {
        if (fonte == null) {
            try {
                fonte = Image.createImage("/fonte.png");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        int i = ch < ' ' || ch > '~' ? '?' - ' ' : ch - ' ';
        if (glifos[i] == null) glifos[i] = new d(fonte, i % 16 * 8, i / 16 * 10, 8, 10);
        return glifos[i];
    }

    /** Escreve n caracteres de s a partir de ini com a fonte do jogo. */
    void e(Graphics gr, char[] s, int ini, int n, int x, int y, int cor) {
        for (int i = ini; i < ini + n; i++) {
            d glifo = g(s[i]);
            glifo.a(gr, cor, x, y);
            x += glifo.w;
        }
    }
}
