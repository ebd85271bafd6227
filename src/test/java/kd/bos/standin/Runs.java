/*
 * Static helpers the tests share. run passes the arguments to Host.run and returns a copy of the
 * lines Out holds. has needs one exactly equal whole line, while hasNo fails when any line merely
 * contains the fragment; both print every line on failure.
 */
package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

/** Runs the host stand-in's runner as the README does, and checks what it printed. */
public final class Runs {
    private Runs() {
    }

    public static List<String> run(String... args) throws Exception {
        Host.run(args);
        return new ArrayList<>(Out.lines());
    }

    public static void has(List<String> lines, String line) {
        assertTrue(lines.contains(line), () -> "no line: " + line + "\nprinted:\n" + String.join("\n", lines));
    }

    public static void hasNo(List<String> lines, String part) {
        assertTrue(lines.stream().noneMatch(l -> l.contains(part)), () -> "a line has: " + part + "\nprinted:\n" + String.join("\n", lines));
    }
}
