/*
 * Builds a fixed text screen shown when there is no game to run, adding an error message
 * word-wrapped to 34 characters when one is given. mostra draws the lines centered on black into
 * an off-screen image of the current Platform size and passes its pixels to Platform.present.
 */
package gowb;

import java.util.ArrayList;
import java.util.List;

/** Tela de boas-vindas/erro quando nao ha jogo para rodar. */
final class Mensagem {
    private Mensagem() {}

    static void semJogo(String erro) {
        List<String> linhas = new ArrayList<>(List.of(
                "GOD OF WAR", "BETRAYAL", "",
                "port nativo", "",
                "Coloque o arquivo .jar do jogo", "na pasta \"jogo\" do app",
                "ou arraste o arquivo", "para esta janela.", "",
                "Versão suportada:", "v0.1.95, inglês, 240x320"));
        if (erro != null) {
            linhas.add("");
            linhas.add("Erro:");
            linhas.addAll(quebra(erro, 34));
        }
        mostra(linhas);
    }

    /** Quebra simples por palavras, sem cortar palavra no meio. */
    private static List<String> quebra(String texto, int largura) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (String palavra : texto.split(" ")) {
            // With largura 34, if b holds 30 characters and the next word has 4, 30+4+1 = 35 > 34,
            // so b is flushed first. A word longer than the width is never cut; it gets a line of
            // its own.
            if (b.length() + palavra.length() + 1 > largura && b.length() > 0) {
                out.add(b.toString());
                b.setLength(0);
            }
            if (b.length() > 0) b.append(' ');
            b.append(palavra);
        }
        // Flushes the last line; an empty text gives an empty list.
        if (b.length() > 0) out.add(b.toString());
        return out;
    }

    private static void mostra(List<String> linhas) {
        int w = Platform.width, h = Platform.height;
        var img = new java.awt.image.BufferedImage(w, h,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(0, 0, w, h);
        int y = 34;
        for (int i = 0; i < linhas.size(); i++) {
            String l = linhas.get(i);
            // The first two lines are the large orange title.
            boolean grande = i < 2;
            g.setFont(new java.awt.Font("Serif", java.awt.Font.BOLD, grande ? 22 : 11));
            var fm = g.getFontMetrics();
            // Lines starting with "Erro" are drawn red; all other lines are light gray.
            g.setColor(grande ? new java.awt.Color(0xE05010)
                    : l.startsWith("Erro") ? new java.awt.Color(0xFF7070)
                    : new java.awt.Color(0xDDDDDD));
            // Centers each line horizontally; y is the text baseline.
            g.drawString(l, (w - fm.stringWidth(l)) / 2, y);
            // Blank lines advance 8 pixels and others the font height; text running past the
            // bottom is simply not visible.
            y += l.isEmpty() ? 8 : fm.getHeight();
        }
        g.dispose();
        Platform.present(
                img.getRGB(0, 0, w, h, null, 0, w), w, h, false);
    }
}
