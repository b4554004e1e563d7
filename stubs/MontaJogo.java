/*
 * Monta target/jogo-substituto.jar, o substituto (stand-in) do .jar do jogo, que e' arquivo do
 * usuario e nao vem com o projeto. Compila stubs/jogo contra as classes do gowb, regrava cada
 * classe na versao 49 sem stack map frames (o Patcher nao os recalcula) e junta o manifesto, o
 * icone, a fonte bitmap, a lista de MIDIs RP1 e a tabela de textos RP10, tudo feito aqui com o JDK.
 *
 * Uso: java -cp <classes do gowb e o ASM> stubs/MontaJogo.java <classes do gowb> <jar de saida>
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class MontaJogo {
    /** Textos do jogo, em ingles como no original; um com acento, para o Acentos. */
    private static final String[] TEXTOS = {
        "STAND-IN", "PRESS ENTER", "SOUND", "Welcome to the caf\u00e9", "PAUSED", "SCORE", "MAP",
        "X FIRE  # MAP"};

    public static void main(String[] args) throws Exception {
        Path classes = Path.of(args[0]), saida = Path.of(args[1]);
        Path compiladas = Files.createTempDirectory("jogo-substituto");
        List<String> opcoes = new ArrayList<>(List.of("--release", "8", "-nowarn", "-encoding", "UTF-8",
                "-cp", classes.toString(), "-d", compiladas.toString()));
        try (Stream<Path> s = Files.list(Path.of("stubs", "jogo"))) {
            s.map(Path::toString).filter(n -> n.endsWith(".java")).sorted().forEach(opcoes::add);
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, opcoes.toArray(new String[0])) != 0) {
            throw new IllegalStateException("o substituto do jogo nao compilou");
        }
        Manifest mf = new Manifest();
        Attributes at = mf.getMainAttributes();
        at.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        at.putValue("MIDlet-Name", "Stand-in");
        at.putValue("MIDlet-1", "Stand-in, /icone.png, GOWMIDlet");
        Files.createDirectories(saida.getParent());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(saida), mf);
                Stream<Path> s = Files.list(compiladas)) {
            for (Path p : s.sorted().toList()) {
                poe(jar, p.getFileName().toString(), versao49(Files.readAllBytes(p)));
            }
            poe(jar, "icone.png", png(icone()));
            poe(jar, "fonte.png", png(fonte()));
            poe(jar, "RP1", midis());
            poe(jar, "RP10", textos());
        }
    }

    private static void poe(JarOutputStream jar, String nome, byte[] dados) throws IOException {
        jar.putNextEntry(new JarEntry(nome));
        jar.write(dados);
        jar.closeEntry();
    }

    /** Versao 49 (Java 5) sem stack map frames, como as classes de um MIDlet. */
    private static byte[] versao49(byte[] classe) {
        ClassWriter w = new ClassWriter(0);
        new ClassReader(classe).accept(new ClassVisitor(Opcodes.ASM9, w) {
            @Override
            public void visit(int v, int acesso, String nome, String sig, String sup, String[] itfs) {
                super.visit(Opcodes.V1_5, acesso, nome, sig, sup, itfs);
            }
        }, ClassReader.SKIP_FRAMES);
        return w.toByteArray();
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static BufferedImage icone() {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE05010));
        g.fillOval(1, 1, 30, 30);
        g.setColor(new Color(0xE0C040));
        g.fillRect(12, 6, 8, 20);
        g.dispose();
        return img;
    }

    /** ' ' a '~' em celulas de 8x10, 16 por linha; duas paletas (branca e amarela) de 60 linhas. */
    private static BufferedImage fonte() {
        BufferedImage img = new BufferedImage(128, 120, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 10));
        int[] cores = {0xFFFFFF, 0xFFD040};
        for (int paleta = 0; paleta < cores.length; paleta++) {
            g.setColor(new Color(cores[paleta]));
            for (char ch = ' '; ch <= '~'; ch++) {
                int i = ch - ' ', x = i % 16 * 8, y = paleta * 60 + i / 16 * 10;
                g.setClip(x, y, 8, 10);
                g.drawString(String.valueOf(ch), x + 1, y + 8);
            }
        }
        g.dispose();
        return img;
    }

    /** RP10: quantidade (u2) e os textos em UTF. */
    private static byte[] textos() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(TEXTOS.length);
        for (String t : TEXTOS) out.writeUTF(t);
        return bytes.toByteArray();
    }

    /** RP1: quantidade (u1) e, para cada MIDI, o tamanho (int) e os bytes. */
    private static byte[] midis() throws Exception {
        List<byte[]> lista = List.of(
                midi(0, 120, 28, 31, 35, 31),      // tiro: grave, menos de 3 s
                midi(79, 240, 40, 44, 47),         // segundo efeito: grave, menos de 3 s
                tema());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(lista.size());
        for (byte[] m : lista) {
            out.writeInt(m.length);
            out.write(m);
        }
        return bytes.toByteArray();
    }

    /** Um MIDI de uma faixa no canal 0: o programa e as notas em sequencia, cada uma com a duracao dada. */
    private static byte[] midi(int programa, int duracao, int... notas) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track faixa = seq.createTrack();
        faixa.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, programa, 0), 0));
        long tick = 0;
        for (int nota : notas) {
            faixa.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, nota, 100), tick));
            tick += duracao;
            faixa.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, nota, 0), tick));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    /** O tema das fases: 64 notas de meio tempo, uns 16 s, o maior MIDI da lista. */
    private static byte[] tema() throws Exception {
        int[] escala = {57, 60, 64, 62, 60, 59, 57, 52};
        int[] notas = new int[64];
        for (int i = 0; i < notas.length; i++) notas[i] = escala[(i * 3 + i / 8) % escala.length];
        return midi(48, 240, notas);
    }
}
