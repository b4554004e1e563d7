/*
 * Substituto do jogo (stand-in): a classe do jogo, que estende o motor c. Menu, jogo, pausa e mapa;
 * pontos num RecordStore, efeito sonoro da lista RP1. Codigo nosso, escrito a partir do que o gowb
 * espera do jogo (estado em p, som em iy, quadro em q, largura 240, caixa de texto).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class a extends c {
    /** Estado: 0 menu, 100 jogando, 102 pausa, 106 mapa (desenhado com 240 colunas). */
    static int p;
    /** O item de som do menu, como aparece na tela. */
    static String som;
    /** Pontos: um por segundo jogando, dez por tiro; ficam no RecordStore "pontos". */
    static int pontos;
    /** Segundos de jogo, pelo relogio. */
    static int segundos;

    /** Som do jogo ligado. */
    public boolean iy = true;
    private long relogio;
    private int teclasAntes;
    private int x = 116, y = 200;
    private Player efeito;

    public a() {
        super.q = 40;
        pontos = le();
        somDoMenu();
        relogio = System.currentTimeMillis();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/RP1"));
            in.readUnsignedByte();
            byte[] midi = new byte[in.readInt()];
            in.readFully(midi);
            efeito = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
        } catch (Exception e) {
            efeito = null;
        }
    }

    private void somDoMenu() {
        som = t(2) + (iy ? " ON" : " OFF");
    }

    protected void passo(Graphics g) {
        for (long agora = System.currentTimeMillis(); agora - relogio >= 1000; relogio += 1000) {
            segundos++;
            if (p == 100) pontos++;
        }
        int teclas = getKeyStates();
        int novas = teclas & ~teclasAntes;
        teclasAntes = teclas;
        g.setColor(0x401010);
        g.fillRect(0, 0, 240, 320);
        if (p == 0) {
            u(g);
            escreve(g, t(3), 40, 110, 0);
            escreve(g, som, 80, 150, 0);
            escreve(g, t(1), 76, 250, 1);
            if ((novas & (LEFT_PRESSED | RIGHT_PRESSED)) != 0) {
                iy = !iy;
                somDoMenu();
            }
        } else if (p == 106) {
            g.setColor(0x203040);
            for (int i = 0; i < 8; i++) g.fillRect(i * 30 + 1, 40, 28, 240);
            escreve(g, t(6), 8, 8, 1);
        } else {
            if (p == 100) {
                if ((teclas & LEFT_PRESSED) != 0) x -= 4;
                if ((teclas & RIGHT_PRESSED) != 0) x += 4;
                if ((teclas & UP_PRESSED) != 0) y -= 4;
                if ((teclas & DOWN_PRESSED) != 0) y += 4;
                if ((novas & FIRE_PRESSED) != 0) atira();
            }
            g.setColor(0xE0C040);
            g.fillRect(x, y, 8, 8);
            g.setColor(0xFFFFFF);
            g.drawString(t(5) + " " + pontos, 4, 4, Graphics.TOP | Graphics.LEFT);
            b(new int[] {p == 102 ? 4 : 7}, new byte[] {1}, 60, p == 102 ? 1 : 0, 116, 290, 120);
        }
    }

    /** Titulo centrado na tela. */
    void u(Graphics g) {
        String s = t(0);
        escreve(g, s, 120 - s.length() * 4, 60, 1);
    }

    /** Caixa de texto: centrada em xCentro quando animando, senao encostada a direita em xDireita. */
    void b(int[] ids, byte[] cores, int xCentro, int animando, int xDireita, int topo, int largura) {
        int xc = animando != 0 ? xCentro : xDireita;
        tela.setColor(0x000000);
        tela.fillRect(xc, topo, largura, ids.length * 12 + 4);
        for (int i = 0; i < ids.length; i++) escreve(tela, t(ids[i]), xc + 4, topo + 2 + i * 12, cores[i]);
    }

    private void escreve(Graphics g, String s, int x, int y, int cor) {
        char[] cs = s.toCharArray();
        e(g, cs, 0, cs.length, x, y, cor);
    }

    private void atira() {
        pontos += 10;
        if (!iy || efeito == null) return;
        try {
            if (efeito.getState() == Player.STARTED) efeito.stop();
            efeito.start();
        } catch (Exception e) {
            efeito = null;
        }
    }

    protected void keyPressed(int k) {
        if (p == 100 && k == -7) {
            pausa();
        } else if (p == 100 && k == '#') {
            p = 106;
        } else if (p == 102 && (k == -6 || k == -7) || p == 106 && (k == '#' || k == -7)) {
            p = 100;
        }
    }

    /** O jogo comeca quando a tecla de contexto e' solta, para que ela nao siga para o jogo. */
    protected void keyReleased(int k) {
        if (p == 0 && k == -6) p = 100;
    }

    void pausa() {
        if (p == 100) p = 102;
        salva();
    }

    private static int le() {
        try {
            RecordStore rs = RecordStore.openRecordStore("pontos", true);
            int n = rs.getNumRecords() > 0
                    ? new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt() : 0;
            rs.closeRecordStore();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    void salva() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(pontos);
            byte[] b = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("pontos", true);
            if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
            else rs.setRecord(1, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("[jogo] nao salvou: " + e);
        }
    }
}
