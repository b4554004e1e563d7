package gowb;

import static org.lwjgl.opengl.GL30.*;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;

/**
 * A janela do emulador: abre em tela cheia (ou em janela), desenha a tela do jogo escalada com
 * um fundo borrado nas sobras, põe o ícone do {@code .jar} e aceita um {@code .jar} arrastado
 * para dentro quando ainda não há jogo rodando.
 */
final class Window {

    private Window() {}

    /** Janela com três vezes o tamanho do jogo, em vez de tela cheia. */
    private static boolean windowed;
    /** Escala inteira no encaixe quando a imagem cabe ao menos em 1:1. */
    private static boolean integer;
    /** Fundo borrado nas sobras da tela; desliga com --no-ambient. */
    private static boolean ambient = true;
    /** Registra o ritmo do jogo a cada cinco segundos. */
    private static boolean fps;
    /** GOWB_VRR=1: sem vsync, cada quadro do jogo vai direto para a tela. */
    private static final boolean vrr = "1".equals(System.getenv("GOWB_VRR"));
    /** Para o --log-fps e para o registro periódico do tamanho da janela. */
    private static long fpsT0, fpsN0, fpsU;
    /** O último tamanho do framebuffer, para notar redimensionamento. */
    private static int uw, uh;
    /** Como amostra a imagem do jogo. */
    private static String filtro = "sharp";

    /**
     * Mexe numa opção de janela no argv. Devolve quantas palavras a opção comeu além dela.
     */
    static int option(String[] a, int i) {
        // Returns how many extra argv words the option consumed, so the caller can skip them. Any
        // other word throws.
        switch (a[i]) {
            case "--windowed":
                windowed = true;
                break;
            case "--integer":
                integer = true;
                break;
            case "--no-ambient":
                ambient = false;
                break;
            case "--log-fps":
                fps = true;
                break;
            case "--filter":
                // A trailing --filter with no value throws ArrayIndexOutOfBoundsException. Only
                // "nearest" and "smooth" are checked later; any other value acts like "sharp".
                filtro = a[i + 1];
                return 1;
            default:
                throw new IllegalArgumentException("opção desconhecida: " + a[i]);
        }
        return 0;
    }

    /**
     * Põe o ícone do {@code .jar} do jogo como ícone da janela, em vários tamanhos. Jar sem ícone
     * (ou com ícone que o leitor de imagem do Java não lê) deixa o ícone como está.
     * <p>
     * Ampliações usam o vizinho mais próximo; reduções, bilinear.
     */
    private static void icone(long janela, GameJar j) {
        try {
            byte[] bruto = j == null ? null : j.icone();
            if (bruto == null) {
                System.out.println("[tela] ícone da janela: o .jar não traz ícone ("
                        + (j == null ? "sem .jar" : j.manifest.getValue("MIDlet-Icon")) + ")");
                return;
            }
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bruto));
            if (img == null) {
                System.out.println("[tela] ícone da janela: o ícone do .jar não é uma imagem que dê para ler");
                return;
            }
            int[] tamanhos = {16, 24, 32, 48, 64};
            try (GLFWImage.Buffer iconeImagem = GLFWImage.malloc(tamanhos.length)) {
                for (int t = 0; t < tamanhos.length; t++) {
                    int w = tamanhos[t];
                    BufferedImage escalada = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = escalada.createGraphics();
                    // The fit factor keeps the aspect ratio. A 32x32 icon gives 0.5 at size 16
                    // (bilinear) and 1.5 at size 48 (nearest neighbor).
                    double fator = Math.min((double) w / img.getWidth(), (double) w / img.getHeight());
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            fator >= 1 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    // Keeps a very thin image at least 1 pixel wide or tall. The offsets below
                    // center it: a 40x20 image at size 16 is drawn 16x8 at y=4.
                    int largura = Math.max(1, (int) Math.round(img.getWidth() * fator));
                    int altura = Math.max(1, (int) Math.round(img.getHeight() * fator));
                    g.drawImage(img, (w - largura) / 2, (w - altura) / 2, largura, altura, null);
                    g.dispose();
                    ByteBuffer pix = BufferUtils.createByteBuffer(w * w * 4);
                    for (int y = 0; y < w; y++)
                        for (int x = 0; x < w; x++) {
                            int px = escalada.getRGB(x, y);
                            // getRGB returns packed ARGB, but GLFW wants bytes in R, G, B, A
                            // order, so alpha is written last.
                            pix.put((byte) (px >> 16)).put((byte) (px >> 8)).put((byte) px).put((byte) (px >>> 24));
                        }
                    pix.flip();
                    iconeImagem.position(t).width(w).height(w).pixels(pix);
                }
                // The loop left the position on the last image. GLFW receives every image from the
                // position onward, so rewinding sends all five sizes.
                iconeImagem.position(0);
                GLFW.glfwSetWindowIcon(janela, iconeImagem);
            }
            System.out.println("[tela] ícone da janela: o do .jar do jogo");
        } catch (Throwable t) {
            System.out.println("[tela] ícone da janela: não deu (" + t + ")");
        }
    }

    /**
     * Abre a janela, inicia o jogo se veio um {@code .jar} (senão, ou se ele não abriu, mostra a
     * mensagem) e fica no laço de desenho até a janela fechar.
     */
    static void run(GameJar jogo) {
        if (!GLFW.glfwInit())
            throw new IllegalStateException("GLFW não iniciou");
        GLFW.glfwDefaultWindowHints();

        long monitor = GLFW.glfwGetPrimaryMonitor();
        GLFWVidMode modo = GLFW.glfwGetVideoMode(monitor);
        int tx = modo.width(), ty = modo.height();

        // Registra o modo atual e todos os modos que o monitor anuncia.
        StringBuilder lista = new StringBuilder();
        GLFWVidMode.Buffer modos = GLFW.glfwGetVideoModes(monitor);
        if (modos != null)
            for (int i = 0; i < modos.limit(); i++)
                lista.append(modos.get(i).width()).append('x').append(modos.get(i).height()).append('@')
                        .append(modos.get(i).refreshRate()).append(' ');
        System.out.println("[tela] monitor " + GLFW.glfwGetMonitorName(monitor) + " modo atual " + tx + "x" + ty + "@"
                + modo.refreshRate() + " | modos: " + lista);

        // Tela cheia: janela sem borda do tamanho do monitor; em janela, três vezes o jogo.
        int lx = windowed ? Platform.width * 3 : tx, ly = windowed ? Platform.height * 3 : ty;
        // Hints only apply to windows created after them, so these must come before
        // glfwCreateWindow.
        if (!windowed)
            GLFW.glfwWindowHint(GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
        // Posição da janela para testes: GOWB_TEST_WINDOW=x,y, sem roubar o foco ao aparecer.
        String posicao = System.getenv("GOWB_TEST_WINDOW");
        if (posicao != null && posicao.matches("-?\\d+,-?\\d+")) {
            GLFW.glfwWindowHint(GLFW.GLFW_POSITION_X, Integer.parseInt(posicao.split(",")[0]));
            GLFW.glfwWindowHint(GLFW.GLFW_POSITION_Y, Integer.parseInt(posicao.split(",")[1]));
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUS_ON_SHOW, GLFW.GLFW_FALSE);
        }
        long janela = GLFW.glfwCreateWindow(lx, ly, "God of War: Betrayal", 0, 0);
        if (janela == 0)
            throw new IllegalStateException("não abriu a janela");
        icone(janela, jogo);
        // Em tela cheia a janela encosta no canto do monitor.
        if (!windowed)
            GLFW.glfwSetWindowPos(janela, 0, 0);
        GLFW.glfwMakeContextCurrent(janela);
        // Sem vsync em VRR, com vsync nos demais.
        GLFW.glfwSwapInterval(vrr ? 0 : 1);
        GL.createCapabilities();
        // Esconde o cursor sobre a janela.
        GLFW.glfwSetInputMode(janela, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);

        int progJogo = program(VS, FS_JOGO);
        int progFundo = program(VS, FS_FUNDO);

        // Largura do jogo pelo aspecto do framebuffer: par, entre 240 e 640, com altura 320.
        if (Main.larguraAuto && jogo != null && jogo.conhecido()) {
            int[] fbx = new int[1], fby = new int[1];
            GLFW.glfwGetFramebufferSize(janela, fbx, fby);
            // The width follows the framebuffer aspect at height 320 and is rounded to an even
            // number. For 1920x1080: 320*1920/1080/2 = 284.4, rounded to 284, times 2 = 568.
            // Math.max(1, ...) avoids dividing by a zero height.
            Platform.larguraJogo = Math.max(240, Math.min(640,
                    (int) Math.round(320.0 * fbx[0] / Math.max(1, fby[0]) / 2.0) * 2));
            // This must run before jw is read and before the texture and buffers are sized.
            Platform.width = Platform.larguraJogo;
            System.out.println("[tela] widescreen: jogo em " + Platform.width + "x" + Platform.height);
        }
        int jw = Platform.width, jh = Platform.height;
        int jogoTex = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, jogoTex);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filtro.equals("nearest") ? GL_NEAREST : GL_LINEAR);
        // Mipmaps para a redução e para o fundo borrado, que amostra num nível mais alto.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        // Null data only allocates storage. Each frame fills it through glTexSubImage2D with the
        // same jw x jh size.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, jw, jh, 0, GL_BGRA, GL_UNSIGNED_BYTE, (IntBuffer) null);

        // snap and upload must hold exactly jw*jh pixels to match the texture.
        int[] snap = new int[jw * jh];
        IntBuffer upload = BufferUtils.createIntBuffer(jw * jh);
        long ultimoQuadro = 0;

        Input input = new Input(janela);
        GLFW.glfwSetWindowCloseCallback(janela, w -> sair());

        // Com VRR o ritmo não vem da tela.
        Platform.ritmoTela = !vrr;
        // A null result means the game started; otherwise the string is the message to show.
        String erro = jogo == null ? null : Main.iniciar(jogo);
        if (jogo == null || erro != null)
            Mensagem.semJogo(erro);

        // Um .jar arrastado para a janela, enquanto não há jogo rodando: troca o ícone, guarda o
        // arquivo e inicia o jogo; o que der errado vira mensagem.
        GLFW.glfwSetDropCallback(janela, (w, n, bruto) -> {
            // Drops are ignored while a midlet is running.
            if (Main.midlet != null)
                return;
            for (int i = 0; i < n; i++) {
                Path soltado = Paths.get(GLFWDropCallback.getName(bruto, i));
                GameJar novo = Localizador.abrir(soltado);
                if (novo != null && novo.problema() == null)
                    icone(w, novo);
                String motivo = novo == null ? "não consegui ler " + soltado.getFileName() : novo.problema();
                if (motivo == null)
                    try {
                        motivo = Main.iniciar(Localizador.guardar(novo));
                    } catch (IOException e) {
                        motivo = "não consegui copiar o arquivo: " + e.getMessage();
                    }
                // Stops at the first file that starts. A failed file shows its message and the
                // loop moves on to the next dropped file.
                if (motivo == null)
                    return;
                Mensagem.semJogo(motivo);
            }
        });

        while (!GLFW.glfwWindowShouldClose(janela)) {
            GLFW.glfwPollEvents();
            input.update();
            Trilha.atualiza();
            long quadro = Platform.latestFrame(snap);

            // The first pass only sets the baseline, because fpsT0 is still 0. After that the rate
            // is the frame-count delta over the elapsed seconds.
            if (fps && System.nanoTime() - fpsT0 > 5000000000L) {
                if (fpsT0 != 0)
                    System.out.printf("[fps] jogo %.1f%n", (quadro - fpsN0) / ((System.nanoTime() - fpsT0) / 1e9));
                fpsT0 = System.nanoTime();
                fpsN0 = quadro;
            }

            // A counter of 0 means no frame yet. A texture upload happens only when the counter
            // changes.
            boolean novoQuadro = quadro != ultimoQuadro && quadro != 0;
            if (novoQuadro) {
                ultimoQuadro = quadro;
                upload.clear();
                upload.put(snap).flip();
                glBindTexture(GL_TEXTURE_2D, jogoTex);
                glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, jw, jh, GL_BGRA, GL_UNSIGNED_BYTE, upload);
                // Mipmaps must be rebuilt after every upload. The min filter uses them, and the
                // background samples level 5.
                glGenerateMipmap(GL_TEXTURE_2D);
            }

            int[] fbx = new int[1], fby = new int[1];
            GLFW.glfwGetFramebufferSize(janela, fbx, fby);
            // Em VRR, sem quadro novo e com a janela do mesmo tamanho, não há o que redesenhar.
            if (vrr && !novoQuadro && fbx[0] == uw && fby[0] == uh) {
                Platform.esperaQuadro(ultimoQuadro, 4);
                continue;
            }
            // uw and uh start at 0, so the first pass always logs.
            if (fbx[0] != uw || fby[0] != uh || (fps && System.nanoTime() - fpsU > 5000000000L)) {
                uw = fbx[0];
                uh = fby[0];
                fpsU = System.nanoTime();
                if (vrr) {
                    System.out.printf("[tela] janela %dx%d, VRR: cada quadro do jogo vai direto para a tela%n", uw,
                            uh);
                } else {
                    System.out.printf("[tela] janela %dx%d, tela %.1f Hz, ritmo pela tela: %s%n", uw, uh,
                            Platform.hzTela(), Platform.pacing);
                }
            }
            glViewport(0, 0, fbx[0], fby[0]);
            glClearColor(0, 0, 0, 1);
            glClear(GL_COLOR_BUFFER_BIT);

            // No estado 106 com o jogo mais largo, só os 240 pixels da esquerda vão para a tela.
            int vx = Platform.larguraJogo != 240 && Hooks.estado() == 106 ? 240 : jw;
            // This is the fraction of the texture width that is shown. For 240 of 568 columns it
            // is about 0.42; otherwise it is 1.
            float fracaoVisivel = (float) vx / jw;

            // The scale fits the image inside the window. For 1920x1080 with vx=568 and jh=320:
            // min(3.38, 3.375) = 3.375. With --integer it becomes 3, giving 1704x960 offset by
            // (108, 60).
            double escala = Math.min((double) fbx[0] / vx, (double) fby[0] / jh);
            if (integer && escala >= 1)
                escala = Math.floor(escala);
            double w = vx * escala, h = jh * escala;
            float tx0 = (float) ((fbx[0] - w) / 2), ty0 = (float) ((fby[0] - h) / 2);

            // Only side bars wider than 2 pixels trigger the background; bars above and below
            // alone do not.
            if (ambient && w < fbx[0] - 2) {
                // O fundo cobre a janela inteira, com a imagem ampliada e recortada no centro.
                double cobre = Math.max((double) fbx[0] / vx, (double) fby[0] / jh);
                // The background uses the covering scale (max instead of min). du and dv are the
                // fraction of the image that stays visible, centered on the shown area. For
                // example, with cobre=3.38 on 1080 lines, dv is about 0.998.
                double du = (fbx[0] / (vx * cobre)) * fracaoVisivel, dv = fby[0] / (jh * cobre);
                glUseProgram(progFundo);
                glUniform1i(glGetUniformLocation(progFundo, "tex"), 0);
                quad(progFundo, fbx[0], fby[0], 0, 0, fbx[0], fby[0], (float) (fracaoVisivel / 2 - du / 2),
                        (float) (0.5 - dv / 2), (float) (fracaoVisivel / 2 + du / 2), (float) (0.5 + dv / 2));
            }

            glUseProgram(progJogo);
            glUniform1i(glGetUniformLocation(progJogo, "tex"), 0);
            glUniform2f(glGetUniformLocation(progJogo, "texSize"), jw, jh);
            // In sharp mode, scale sets the blend band. At scale 4 the range is 0.375, so the
            // inner 75% of each texel samples its center and only the outer edge band blends with
            // the neighbor. At scale 1 every sample blends, which makes it plain bilinear.
            glUniform1f(glGetUniformLocation(progJogo, "scale"), (float) escala);
            glUniform1i(glGetUniformLocation(progJogo, "mode"), filtro.equals("smooth") ? 1 : 0);
            // The game quad shows u from 0 to fracaoVisivel only, matching vx.
            quad(progJogo, fbx[0], fby[0], tx0, ty0, (float) (tx0 + w), (float) (ty0 + h), 0, 0, fracaoVisivel, 1);
            GLFW.glfwSwapBuffers(janela);

            // Fora do VRR o ritmo acompanha a tela.
            if (!vrr)
                Platform.vsync();
        }
        sair();
    }

    private static void sair() {
        Main.encerrar();
        Platform.exit();
    }

    private static void quad(int prog, int W, int H, float x0, float y0, float x1, float y1, float u0, float v0,
            float u1, float v1) {
        // Converts pixels to normalized coordinates with y flipped: y=0 maps to +1 at the top.
        float px0 = x0 / W * 2 - 1, px1 = x1 / W * 2 - 1;
        float py0 = 1 - y0 / H * 2, py1 = 1 - y1 / H * 2;
        float[] p = {px0, py0, px1, py0, px1, py1, px0, py1};
        float[] t = {u0, v0, u1, v0, u1, v1, u0, v1};
        int pos = glGetAttribLocation(prog, "pos"), tc = glGetAttribLocation(prog, "tc");
        glEnableVertexAttribArray(pos);
        glEnableVertexAttribArray(tc);
        // Uses client-side arrays and GL_QUADS, with no VBO. The default hints do not request a
        // core profile, where neither would work.
        glVertexAttribPointer(pos, 2, GL_FLOAT, false, 0,
                BufferUtils.createFloatBuffer(8).put(p).flip());
        glVertexAttribPointer(tc, 2, GL_FLOAT, false, 0,
                BufferUtils.createFloatBuffer(8).put(t).flip());
        glDrawArrays(GL_QUADS, 0, 4);
        glDisableVertexAttribArray(pos);
        glDisableVertexAttribArray(tc);
    }

    private static int program(String vs, String fs) {
        int prog = glCreateProgram();
        // The vertex shader is compiled first, then the fragment shader. A compile or link failure
        // throws with the GL log.
        for (int[] e : new int[][]{{GL_VERTEX_SHADER}, {GL_FRAGMENT_SHADER}}) {
            int shader = glCreateShader(e[0]);
            glShaderSource(shader, e[0] == GL_VERTEX_SHADER ? vs : fs);
            glCompileShader(shader);
            if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0)
                throw new IllegalStateException(glGetShaderInfoLog(shader));
            glAttachShader(prog, shader);
        }
        glLinkProgram(prog);
        if (glGetProgrami(prog, GL_LINK_STATUS) == 0)
            throw new IllegalStateException(glGetProgramInfoLog(prog));
        return prog;
    }

    // Vértice: posição em coordenadas de tela e coordenada de textura passada adiante.
    private static final String VS = "#version 120\n"
            + "attribute vec2 pos;\n"
            + "attribute vec2 tc;\n"
            + "varying vec2 uv;\n"
            + "void main() { uv = tc; gl_Position = vec4(pos, 0.0, 1.0); }\n";

    // Imagem do jogo. mode 0 (--filter sharp e nearest): pixels nítidos, com mistura só na faixa
    // de borda entre um pixel e outro. mode 1 (--filter smooth): amostra direta, bilinear.
    private static final String FS_JOGO = "#version 120\n"
            + "uniform sampler2D tex;\n"
            + "uniform vec2 texSize;\n"
            + "uniform float scale;\n"
            + "uniform int mode;\n"
            + "varying vec2 uv;\n"
            + "void main() {\n"
            + "  if (mode == 1) { gl_FragColor = texture2D(tex, uv); return; }\n"
            + "  vec2 texel = uv * texSize;\n"
            + "  vec2 s = fract(texel);\n"
            + "  vec2 range = vec2(0.5 - 0.5 / scale);\n"
            + "  vec2 d = s - 0.5;\n"
            + "  vec2 f = (d - clamp(d, -range, range)) * scale + 0.5;\n"
            + "  gl_FragColor = texture2D(tex, (floor(texel) + f) / texSize);\n"
            + "}\n";

    // Fundo: média de 5x5 amostras num mipmap alto da mesma textura, escurecida.
    private static final String FS_FUNDO = "#version 120\n"
            + "uniform sampler2D tex;\n"
            + "varying vec2 uv;\n"
            + "void main() {\n"
            + "  vec3 c = vec3(0.0);\n"
            + "  for (int i = -2; i <= 2; i++)\n"
            + "    for (int j = -2; j <= 2; j++)\n"
            + "      c += texture2D(tex, uv + vec2(i, j) * 0.02, 5.0).rgb;\n"
            + "  gl_FragColor = vec4(c / 25.0 * 0.35, 1.0);\n"
            + "}\n";
}
