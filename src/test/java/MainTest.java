/*
 * End-to-end tests that run Main in a separate JVM inside a temporary project folder after writing
 * a .build file of key=value lines, then check the merged output text and the executables
 * produced. Most cases point compiler-path at the stubs/mingw folder, and the configuration test
 * builds its own compiler folder step by step.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * Made absolute here, against the test JVM's working directory, so the path still resolves
     * after the child process starts in a different folder.
     */
    static final String MINGW = Path.of("stubs/mingw").toAbsolutePath().toString();

    @TempDir
    Path dir;

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static String output(ProcessBuilder builder) throws Exception {
        // Merging stderr into stdout lets a single read capture compiler diagnostics, and reading
        // all bytes blocks until the process closes its output.
        return new String(builder.redirectErrorStream(true).start().getInputStream().readAllBytes());
    }

    // Runs the builder as a user does: a fresh JVM inside the project folder, with .build written first unless null.
    static String buildc(Path project, String buildFile) throws Exception {
        Files.createDirectories(project);
        if (buildFile != null)
            write(project.resolve(".build"), buildFile);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        return output(new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Main").directory(project.toFile()));
    }

    static String config(String compilerPath, String debug) {
        // The debug value is passed as text so that tests can also supply invalid values such as
        // "2".
        return "compiler-path=" + compilerPath + "\ndebug=" + debug + "\nflags=-Wall\noutput-path=out\nname=app\n";
    }

    @Test
    void debugBuildCompilesNestedSourcesWithDebugInfo() throws Exception {
        write(dir.resolve("main.c"), "#include <stdio.h>\nint twice(int);\nint main(void) { printf(\"%d\\n\", twice(21)); return 0; }\n");
        write(dir.resolve("src/lib/twice.cc"), "extern \"C\" int twice(int x) { return 2 * x; }\n");
        write(dir.resolve("src/buildc-ignore/broken.c"), "not C\n");
        // The nested src/lib source must be picked up, while the broken file under
        // src/buildc-ignore must be skipped, or the build would fail.
        String out = buildc(dir, config(MINGW, "1"));
        Path exe = dir.resolve("out/debug/app.exe");
        assertTrue(Files.isExecutable(exe), out);
        // The surrounding spaces match -g only as a separate argument in the printed output.
        assertTrue(out.contains(" -g "), out);
        assertTrue(out.contains("twice.cc"), out);
        assertFalse(out.contains("broken.c"), out);
        // twice(21) returns 2 * 21 = 42, which shows the C and C++ sources were linked into one
        // program.
        assertEquals("42\n", output(new ProcessBuilder(exe.toString())));
    }

    @Test
    void releaseBuildHasNoDebugInfo() throws Exception {
        write(dir.resolve("main.c"), "int main(void) { return 0; }\n");
        // flags, output-path and name are left out, so each reads as empty.
        String out = buildc(dir, "compiler-path=" + MINGW + "\ndebug=0\n");
        // With output-path and name both empty, the executable lands at release/.exe directly
        // under the project.
        assertTrue(Files.isExecutable(dir.resolve("release/.exe")), out);
        assertFalse(Files.exists(dir.resolve("debug/.exe")), out);
        assertFalse(out.contains(" -g "), out);
        // Absent keys must not appear as the text null anywhere in the output.
        assertFalse(out.contains("null"), out);
    }

    @Test
    void compilerDiagnosticsArePrinted() throws Exception {
        // The missing semicolon gives the error, and the unused variable triggers the warning.
        write(dir.resolve("main.c"), "int main(void) { int unused; return 0 }\n");
        String out = buildc(dir, config(MINGW, "0"));
        assertTrue(out.contains("warning: unused variable"), out);
        assertTrue(out.contains("error: expected"), out);
        assertFalse(Files.exists(dir.resolve("out/release/app.exe")), out);
    }

    @Test
    void configurationErrorsAreReported() throws Exception {
        // Each case gets its own subfolder, so no .build file is shared between cases.
        assertTrue(buildc(dir.resolve("none"), null).contains(".build file was not found"));
        assertTrue(buildc(dir.resolve("twice"), "name=a\nname=b\n").contains("Key 'name' already exists."));
        assertTrue(buildc(dir.resolve("pair"), "flags=-DA=1\n").contains("Expected a key-value pair."));
        assertTrue(buildc(dir.resolve("debug"), config(MINGW, "2")).contains("Expected debug to be '0' (release) or '1' (debug)."));
        // A missing debug key gives the same message as an invalid one.
        assertTrue(buildc(dir.resolve("nodebug"), "compiler-path=" + MINGW + "\n").contains("Expected debug to be '0' (release) or '1' (debug)."));
        Path compiler = dir.resolve("compiler");
        assertTrue(buildc(dir.resolve("gcc"), config(compiler.toString(), "0")).contains("Compiler was not found at"));
        // Each piece of the compiler folder is added only after its error is seen, so the next run
        // gets past that check to the following one.
        write(compiler.resolve("bin/gcc.exe"), "");
        assertTrue(buildc(dir.resolve("include"), config(compiler.toString(), "0")).contains("Include folder of compiler was not found"));
        Files.createDirectories(compiler.resolve("include"));
        assertTrue(buildc(dir.resolve("lib"), config(compiler.toString(), "0")).contains("Library folder of compiler was not found"));
    }
}
