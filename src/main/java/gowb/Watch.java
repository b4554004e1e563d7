/*
 * Watches static fields named by "Class.field" specs and prints a line whenever one of them
 * changes. On the first poll it resolves each spec by reflection and keeps the matches in a list
 * that runs parallel to the list of last values seen. Each later poll compares every field against
 * its stored value.
 */
package gowb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Vigia campos estaticos do jogo e, uma linha por troca, conta quando cada um mudou. */
final class Watch {
    private final List<String> specs;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> last = new ArrayList<>();

    Watch(List<String> specs) { this.specs = specs; }

    boolean isEmpty() { return specs.isEmpty(); }

    /**
     * Fields are resolved only while the list is empty. If no spec matches any field, the lookup
     * runs again on every poll.
     */
    void poll(long quadro) {
        if (fields.isEmpty()) {
            for (String spec : specs) {
                int dot = spec.lastIndexOf('.');
                try {
                    // getDeclaredFields also finds private fields, but not inherited ones.
                    for (Field f : Hooks.loader.loadClass(spec.substring(0, dot)).getDeclaredFields()) {
                        if (f.getName().equals(spec.substring(dot + 1)) && Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            fields.add(f);
                            last.add(null); // o primeiro valor nao nulo sempre sai
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(spec, e);
                }
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            try {
                Object value = fields.get(i).get(null);
                // A null value is skipped and never stored. So a field that goes from 5 to null
                // and back to 5 prints nothing.
                if (value == null || value.equals(last.get(i))) continue;
                System.out.println("quadro " + quadro + ": " + fields.get(i).getName() + " = " + value);
                last.set(i, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
