/*
 * A class loader that defines game classes from the in-memory jar entries after passing their
 * bytes through Patcher.transform. Patcher also gets a lookup that appends ".class" to a name to
 * fetch more entry bytes. Under standard parent-first delegation, findClass is reached only for
 * names the application's own loader cannot find.
 */
package gowb;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Carrega as classes do .jar do jogo passando-as antes pelo {@link Patcher}.
 */
final class GameLoader extends ClassLoader {
    final GameJar jar;

    GameLoader(GameJar jar) {
        super("jogo", GameLoader.class.getClassLoader());
        this.jar = jar;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // A dotted name such as "x.y" becomes the entry "x/y.class".
        byte[] original = jar.entries.get(name.replace('.', '/') + ".class");
        if (original == null) throw new ClassNotFoundException(name);
        byte[] bytes = Patcher.transform(original,
                n -> jar.entries.get(n + ".class"));
        return defineClass(name, bytes, 0, bytes.length);
    }

    InputStream resource(String name) {
        // A single leading slash is dropped, so "/f" and "f" find the same entry.
        if (name.startsWith("/")) name = name.substring(1);
        byte[] b = jar.entries.get(name);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        InputStream s = resource(name);
        // Names missing from the jar fall back to the normal parent lookup.
        return s != null ? s : super.getResourceAsStream(name);
    }
}
