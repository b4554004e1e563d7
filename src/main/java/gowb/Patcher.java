/*
 * Rewrites game classes with ASM as they are loaded. The superclass name sorts each class into one
 * of two groups: an engine class, which extends GameCanvas directly, or a game class, whose
 * superclass extends GameCanvas. Each method is sent through a chain of MethodVisitors before the
 * ClassWriter. The outermost hook sees each instruction first. Redirect sits next to the writer,
 * so it also sees every instruction the outer hooks inject. Width, frame-time, text, glyph and
 * drawing hooks are stacked on top according to the class kind, the method name and the
 * descriptor.
 */
package gowb;

import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Patcheia as classes do jogo em tempo de carregamento. Dois tipos de classe:
 *
 *  • classe motor (estende GameCanvas): relogio, textos, glifos e desenho
 *    passam pelos hooks do emulador.
 *  • classe jogo (estende a classe motor): quadro em Platform.frameMs e
 *    caixa de texto deslocada.
 *
 * Em ambas, se a largura do jogo nao for 240, as constantes de largura
 * passam a ler Platform.larguraJogo.
 */
final class Patcher {
    /**
     * Internal names used as owners of the static calls and field reads that the hooks emit.
     */
    private static final String HOOKS = "gowb/Hooks";
    private static final String PLATFORM = "gowb/Platform";
    private static final String GRAPHICS = "Ljavax/microedition/lcdui/Graphics;";
    /**
     * Used only to sort classes. Any class whose superclass chain reaches GameCanvas by another
     * route gets just the Redirect rewrites.
     */
    private static final String GAME_CANVAS = "javax/microedition/lcdui/game/GameCanvas";

    private Patcher() {
    }

    /**
     * @param original bytes da classe a transformar
     * @param superBytes fonte dos bytes da superclasse (pode devolver null)
     */
    static byte[] transform(byte[] original, Function<String, byte[]> superBytes) {
        ClassReader leitor = new ClassReader(original);
        String superNome = leitor.getSuperName();
        boolean classeMotor = GAME_CANVAS.equals(superNome);
        // The superclass bytes are requested only for classes that are not engine classes, so
        // engine classes never call superBytes.
        byte[] superOriginal = classeMotor ? null : superBytes.apply(superNome);
        // The game class is the one whose superclass extends GameCanvas. classeMotor and
        // classeJogo are never both true. When superBytes returns null, the class gets only the
        // Redirect rewrites.
        boolean classeJogo = superOriginal != null
                && GAME_CANVAS.equals(new ClassReader(superOriginal).getSuperName());
        // COMPUTE_MAXS recomputes max stack and max locals, because the injected code pushes extra
        // operands. Passing the reader lets the writer reuse the original constant pool.
        ClassWriter escritor = new ClassWriter(leitor, ClassWriter.COMPUTE_MAXS);
        ClassVisitor visitante = new ClassVisitor(Opcodes.ASM9, escritor) {
            @Override
            public MethodVisitor visitMethod(int acesso, String nome, String desc,
                                             String assinatura, String[] excs) {
                // Redirect wraps the writer's visitor directly, so every outer hook's output
                // passes through it last.
                MethodVisitor v = new Redirect(
                        super.visitMethod(acesso, nome, desc, assinatura, excs));
                if (Platform.larguraJogo != 240 && (classeMotor || classeJogo)) {
                    // METADE keys are name plus descriptor, such as "j()V". The half-width swap
                    // applies only to those methods of the game class.
                    v = new LarguraHook(v, classeJogo && METADE.contains(nome + desc));
                    // For an instance method with this descriptor, slots 3, 4 and 5 are the first
                    // three int parameters, which CaixaTextoHook edits. It wraps LarguraHook, so
                    // the code it injects passes through the width rewrite.
                    if (classeJogo && desc.equals("([I[BIIIII)V")) {
                        v = new CaixaTextoHook(v);
                    }
                }
                // Constructors of the game class return here, so none of the engine-class hooks
                // below are stacked on them.
                if (classeJogo && nome.equals("<init>")) {
                    return new QuadroHook(v, superNome);
                }
                // Restricted to instance methods because the hooks treat local slot 1 as the first
                // argument. In a static method, slot 0 would hold it.
                if (classeMotor && (acesso & Opcodes.ACC_STATIC) == 0) {
                    if (nome.equals("run") && desc.equals("()V")) {
                        // RelogioHook is outermost, so it catches Thread.sleep in run() before
                        // Redirect would turn that call into Platform.sleep.
                        return new RelogioHook(v);
                    }
                    if (desc.equals("(I)Ljava/lang/String;")) {
                        return new TextoHook(v);
                    }
                    // Matches any method taking a char and returning an object type outside java/.
                    // An example is "(C)Lx;", while "(C)Ljava/lang/String;" is skipped.
                    if (desc.startsWith("(C)L") && !desc.startsWith("(C)Ljava/")) {
                        return new GlifoHook(v);
                    }
                    if (desc.equals("(Ljavax/microedition/lcdui/Graphics;[CIIIII)V")) {
                        return new DesenhoHook(v);
                    }
                    return v;
                }
                return v;
            }
        };
        // Flags 0 keep debug info and the original frames as they pass through the visitors.
        leitor.accept(visitante, 0);
        return escritor.toByteArray();
    }

    // Metodos da classe jogo em que BIPUSH 120 (metade da largura) tambem
    // passa a seguir a largura do jogo.
    private static final Set<String> METADE = Set.of(
            "j()V",
            "l()V",
            "p()V",
            "a(Ljavax/microedition/lcdui/Graphics;II)V",
            "u(Ljavax/microedition/lcdui/Graphics;)V",
            "w(Ljavax/microedition/lcdui/Graphics;)V");

    /** Troca SIPUSH 240 (e, em METADE, BIPUSH 120) por Platform.larguraJogo. */
    private static final class LarguraHook extends MethodVisitor {
        /**
         * True only when the BIPUSH 120 literal may also be swapped in this method.
         */
        private final boolean metade;
        /**
         * Zero means nothing is held. Otherwise it holds the deferred literal, 240 or 120, until
         * the next instruction shows how it is used.
         */
        private int pendente;

        LarguraHook(MethodVisitor proximo, boolean metade) {
            super(Opcodes.ASM9, proximo);
            this.metade = metade;
        }

        // Solta o valor segurado: com consumo, le Platform.larguraJogo
        // (metade dela para 120); sem consumo, empilha o literal original.
        private void solta(boolean consumo) {
            if (pendente == 0) {
                return;
            }
            int valor = pendente;
            pendente = 0;
            if (consumo) {
                // With larguraJogo at 320, a held 240 becomes 320, and a held 120 becomes 320 >> 1
                // = 160.
                super.visitFieldInsn(Opcodes.GETSTATIC, PLATFORM,
                        "larguraJogo", "I");
                if (valor == 120) {
                    super.visitInsn(Opcodes.ICONST_1);
                    super.visitInsn(Opcodes.ISHR);
                }
            } else {
                // BIPUSH only reaches 127, so 240 must go back as SIPUSH to reproduce the original
                // instruction.
                super.visitIntInsn(valor == 240 ? Opcodes.SIPUSH : Opcodes.BIPUSH,
                        valor);
            }
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            // Any held literal is flushed first. With two width literals in a row, the first is
            // resolved before the second is held.
            solta(true);
            if (opcode == Opcodes.SIPUSH && operand == 240
                    || metade && opcode == Opcodes.BIPUSH && operand == 120) {
                // Holding the literal keeps the choice open for one instruction, so a following
                // call can ask for the literal untouched.
                pendente = operand;  // segura ate a proxima instrucao
            } else {
                super.visitIntInsn(opcode, operand);
            }
        }

        /**
         * If the literal is directly followed by a call of type (int)String or
         * (Graphics,int,int)void, it is written back as the original constant. A value such as 240
         * passed there keeps 240 instead of the game width.
         */
        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                                    String desc, boolean itf) {
            // chamadas (int)String e (Graphics,int,int) recebem o literal original
            solta(!(desc.equals("(I)Ljava/lang/String;")
                    || desc.equals("(Ljavax/microedition/lcdui/Graphics;II)V")));
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }

        // qualquer outra instrucao: empilha a largura antes de prosseguir
        @Override public void visitInsn(int op) { solta(true); super.visitInsn(op); }
        @Override public void visitVarInsn(int op, int var) {
            solta(true); super.visitVarInsn(op, var);
        }
        @Override public void visitFieldInsn(int op, String o, String n, String d) {
            solta(true); super.visitFieldInsn(op, o, n, d);
        }
        @Override public void visitJumpInsn(int op, Label label) {
            solta(true); super.visitJumpInsn(op, label);
        }
        @Override public void visitLabel(Label label) {
            solta(true); super.visitLabel(label);
        }
        @Override public void visitTypeInsn(int op, String t) {
            solta(true); super.visitTypeInsn(op, t);
        }
        @Override public void visitLdcInsn(Object cst) {
            solta(true); super.visitLdcInsn(cst);
        }
        @Override public void visitIincInsn(int var, int inc) {
            solta(true); super.visitIincInsn(var, inc);
        }
        @Override public void visitTableSwitchInsn(int min, int max, Label d,
                                                   Label... l) {
            solta(true); super.visitTableSwitchInsn(min, max, d, l);
        }
        @Override public void visitLookupSwitchInsn(Label d, int[] keys,
                                                    Label[] l) {
            solta(true); super.visitLookupSwitchInsn(d, keys, l);
        }
        @Override public void visitMultiANewArrayInsn(String d, int n) {
            solta(true); super.visitMultiANewArrayInsn(d, n);
        }
        /**
         * Flushing here writes a literal held at the very end of the code before the method is
         * closed.
         */
        @Override public void visitMaxs(int stack, int locals) {
            solta(true); super.visitMaxs(stack, locals);
        }
    }

    /** Caixa de texto da classe jogo: desloca a posicao pela largura extra. */
    private static final class CaixaTextoHook extends MethodVisitor {
        CaixaTextoHook(MethodVisitor proximo) {
            super(Opcodes.ASM9, proximo);
        }

        @Override
        public void visitCode() {
            // The injected block runs at method entry, before any original instruction, and leaves
            // the operand stack empty.
            super.visitCode();
            // if (p4 == 0) p5 += larguraJogo - 240;
            // else p3 += (larguraJogo - 240) >> 1;
            Label animando = new Label();
            Label fim = new Label();
            // Example with larguraJogo = 320: the extra width is 80. When slot 4 is 0, slot 5
            // grows by 80. Otherwise slot 3 grows by 80 >> 1 = 40.
            super.visitVarInsn(Opcodes.ILOAD, 4);
            super.visitJumpInsn(Opcodes.IFNE, animando);
            super.visitVarInsn(Opcodes.ILOAD, 5);
            sobra();
            super.visitInsn(Opcodes.IADD);
            super.visitVarInsn(Opcodes.ISTORE, 5);    // p5
            super.visitJumpInsn(Opcodes.GOTO, fim);

            super.visitLabel(animando);
            super.visitVarInsn(Opcodes.ILOAD, 3);
            sobra();
            super.visitInsn(Opcodes.ICONST_1);
            super.visitInsn(Opcodes.ISHR);
            super.visitInsn(Opcodes.IADD);
            super.visitVarInsn(Opcodes.ISTORE, 3);    // p3
            super.visitLabel(fim);
        }

        // empilha larguraJogo - 240
        private void sobra() {
            super.visitFieldInsn(Opcodes.GETSTATIC, PLATFORM,
                    "larguraJogo", "I");
            // Uses LDC rather than SIPUSH. The downstream LarguraHook replaces only SIPUSH 240, so
            // it leaves this value alone and the difference does not collapse to 0.
            super.visitLdcInsn(240);
            super.visitInsn(Opcodes.ISUB);
        }
    }

    /** Redireciona recursos, relogio e sleep para o emulador; traduz ON/OFF. */
    private static final class Redirect extends MethodVisitor {
        Redirect(MethodVisitor proximo) {
            super(Opcodes.ASM9, proximo);
        }

        @Override
        public void visitLdcInsn(Object cst) {
            // Only the exact constants " ON" and " OFF", with the leading space, are changed, and
            // only when the language is not "en".
            if (cst instanceof String s && !Main.idioma.equals("en")) {
                if (s.equals(" ON")) cst = " LIGADO";
                else if (s.equals(" OFF")) cst = " DESLIGADO";
            }
            super.visitLdcInsn(cst);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                                    String desc, boolean itf) {
            if (opcode == Opcodes.INVOKEVIRTUAL
                    && owner.equals("java/lang/Class")
                    && name.equals("getResourceAsStream")) {
                // The instance call leaves Class and then String on the stack. The static hook
                // takes (Class, String) in the same order, so the operands need no shuffling.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS,
                        "resource",
                        "(Ljava/lang/Class;Ljava/lang/String;)Ljava/io/InputStream;",
                        false);
            } else if (opcode == Opcodes.INVOKESTATIC
                    && owner.equals("java/lang/System")
                    && name.equals("currentTimeMillis")) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, PLATFORM,
                        "now", "()J", false);
            } else if (opcode == Opcodes.INVOKESTATIC
                    && owner.equals("java/lang/Thread")
                    && name.equals("sleep") && desc.equals("(J)V")) {
                // Only the sleep(long) overload is redirected. Any other sleep descriptor is
                // passed through unchanged.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, PLATFORM,
                        "sleep", "(J)V", false);
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        }
    }

    /** Strings via tabelas de mensagens. */
    private static final class TextoHook extends MethodVisitor {
        TextoHook(MethodVisitor proximo) {
            super(Opcodes.ASM9, proximo);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // if ((t = Hooks.texto(id)) != null) return t;  (caso contrario cai)
            Label caiu = new Label();
            // Slot 1 is the int argument. The result is duplicated and one copy is tested. A
            // non-null copy is returned at once. On the null path, the leftover null is popped so
            // the original body starts with an empty stack.
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS,
                    "texto", "(I)Ljava/lang/String;", false);
            super.visitInsn(Opcodes.DUP);
            super.visitJumpInsn(Opcodes.IFNULL, caiu);
            super.visitInsn(Opcodes.ARETURN);
            super.visitLabel(caiu);
            super.visitInsn(Opcodes.POP);
        }
    }

    /**
     * Metodos (char) -> objeto ganham um passo antes de tudo: Hooks.glifo(c)
     * pode trocar o caractere pedido sem mexer na logica original.
     */
    private static final class GlifoHook extends MethodVisitor {
        GlifoHook(MethodVisitor proximo) {
            super(Opcodes.ASM9, proximo);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // Overwrites parameter slot 1 with the result of Hooks.glifo, so every later read of
            // the char in the method sees the substituted value.
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS,
                    "glifo", "(C)C", false);
            super.visitVarInsn(Opcodes.ISTORE, 1);
        }
    }

    /** Laco run() da classe motor: o sleep do quadro passa pelo emulador. */
    private static final class RelogioHook extends MethodVisitor {
        RelogioHook(MethodVisitor proximo) {
            super(Opcodes.ASM9, proximo);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                                    String desc, boolean itf) {
            // troca o Thread.sleep por Platform.sleepQuadro e grava
            // Platform.now() na variavel local long 1
            if (opcode == Opcodes.INVOKESTATIC
                    && owner.equals("java/lang/Thread")
                    && name.equals("sleep") && desc.equals("(J)V")) {
                // Platform.sleepQuadro takes the same long argument, so the operand already on the
                // stack is consumed unchanged.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, PLATFORM,
                        "sleepQuadro", "(J)V", false);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, PLATFORM,
                        "now", "()J", false);
                // Storing the post-sleep time in slot 1 occupies the long slots 1 and 2 after
                // every frame sleep in run().
                super.visitVarInsn(Opcodes.LSTORE, 1);
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        }
    }

    /**
     * Construtor da classe jogo: o primeiro BIPUSH 40 gravado num campo int
     * da superclasse passa a ser Platform.frameMs.
     */
    private static final class QuadroHook extends MethodVisitor {
        /**
         * The owner a PUTFIELD must name before the held 40 is swapped for frameMs.
         */
        private final String superClasse;
        private boolean pendente;
        /**
         * Set after the first swap, so later BIPUSH 40 instructions in the same constructor are
         * left as they are.
         */
        private boolean feito;

        QuadroHook(MethodVisitor proximo, String superClasse) {
            super(Opcodes.ASM9, proximo);
            this.superClasse = superClasse;
        }

        private void solta() {
            if (pendente) {
                super.visitIntInsn(Opcodes.BIPUSH, 40);  // devolve o push original
            }
            pendente = false;
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            solta();
            if (!feito && opcode == Opcodes.BIPUSH && operand == 40) {
                pendente = true;
            } else {
                super.visitIntInsn(opcode, operand);
            }
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            // The pending flag is cleared before solta runs, so the held 40 is dropped and frameMs
            // takes its place on the stack.
            if (pendente && opcode == Opcodes.PUTFIELD && owner.equals(superClasse)
                    && desc.equals("I")) {
                pendente = false;
                feito = true;
                super.visitFieldInsn(Opcodes.GETSTATIC, PLATFORM, "frameMs", "I");
            }
            // Any other field instruction, or a PUTFIELD on a different owner or type, gets the
            // original BIPUSH 40 back first.
            solta();
            super.visitFieldInsn(opcode, owner, name, desc);
        }

        // qualquer outra instrucao libera o valor pendente antes de seguir
        @Override
        public void visitInsn(int op) { solta(); super.visitInsn(op); }
        @Override public void visitVarInsn(int op, int var) {
            solta(); super.visitVarInsn(op, var);
        }
        @Override public void visitMethodInsn(int op, String o, String n,
                                              String d, boolean itf) {
            solta(); super.visitMethodInsn(op, o, n, d, itf);
        }
        @Override public void visitTypeInsn(int op, String t) {
            solta(); super.visitTypeInsn(op, t);
        }
        @Override public void visitLdcInsn(Object cst) {
            solta(); super.visitLdcInsn(cst);
        }
        @Override public void visitJumpInsn(int op, Label label) {
            solta(); super.visitJumpInsn(op, label);
        }
        @Override public void visitLabel(Label label) {
            solta(); super.visitLabel(label);
        }
    }

    /** Chamadas de desenho (Graphics, int, int, int) do jogo vao para Hooks.desenhaGlifo. */
    private static final class DesenhoHook extends MethodVisitor {
        DesenhoHook(MethodVisitor proximo) {
            super(Opcodes.ASM9, proximo);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                                    String desc, boolean itf) {
            // The virtual call leaves the receiver followed by Graphics and three ints on the
            // stack. The static hook takes (Object, Graphics, int, int, int), so the receiver
            // becomes its first argument with no reordering. Owners under javax/ keep their call.
            if (opcode == Opcodes.INVOKEVIRTUAL
                    && desc.equals("(Ljavax/microedition/lcdui/Graphics;III)V")
                    && !owner.startsWith("javax/")) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS,
                        "desenhaGlifo",
                        "(Ljava/lang/Object;Ljavax/microedition/lcdui/Graphics;III)V",
                        false);
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        }
    }
}
