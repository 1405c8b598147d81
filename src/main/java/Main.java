/*
 * Builds a C/C++ project with gcc using settings from a .build file at the root of the working
 * directory. main runs four steps in a fixed order over shared static state. loadBuildFile fills
 * buildInfo, and searchSourceFile fills sourceFiles by walking the directory tree. setCommand
 * checks the compiler layout and combines both into the command string, and compile runs that
 * string and prints what the compiler wrote to stderr. An exception from any step skips the
 * remaining steps.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Scanner;

public class Main {

    /**
     * Every matching source found under the working directory, in walk order; each becomes one
     * compiler argument in setCommand.
     */
    private static LinkedList<Path> sourceFiles;
    /**
     * Settings read from .build, one entry per distinct key; a repeated key makes loadBuildFile
     * throw.
     */
    private static Hashtable<String, String> buildInfo;
    /**
     * Set by setCommand and run by compile, so compile must come after setCommand succeeds.
     */
    private static String command;

    static {
        sourceFiles = new LinkedList<Path>();
        buildInfo = new Hashtable<>();
        command = "";
    }

    public static Path getCwd() { return Paths.get(System.getProperty("user.dir")); }

    public static void loadBuildFile() throws Exception {
        String file = getCwd().toAbsolutePath().toString() + "/.build";
        if (!Files.exists(Path.of(file)))
            throw new Exception(".build file was not found in projet. Make sure it is at the root of your projet directory.");

        try (Scanner scanner = new Scanner(new File(file))) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // A line with two or more '=' signs gives three or more tokens and is rejected.
                // split drops trailing empty tokens, so "name=" gives one token and stores an
                // empty value. A blank line or "=x" gives an empty first token and is skipped.
                String tokens[] = line.split("=");

                if (tokens.length > 2)
                    throw new Exception("Expected a key-value pair.");

                if (tokens[0].equals(""))
                    continue;

                if (buildInfo.containsKey(tokens[0]))
                    throw new Exception("Key '" + tokens[0] + "' already exists.");

                if (tokens.length == 2)
                    buildInfo.put(tokens[0], tokens[1]);
                else
                    buildInfo.put(tokens[0], "");
            }
        }
    }

    public static void searchSourceFile(Path location) throws Exception {

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(location)) {
            for (Path p : ds) {

                // A directory named buildc-ignore is skipped together with everything below it;
                // every other directory is searched recursively.
                if (Files.isDirectory(p)) {
                    if (!p.getFileName().toString().equals("buildc-ignore"))
                        searchSourceFile(p);
                    continue;
                }

                String pathString = p.toString();
                // Matching is on the path's ending only, so ".c", ".cpp", ".cxx" and ".cc" are
                // collected and headers are left out.
                if (pathString.endsWith(".c") || pathString.endsWith(".cpp") || pathString.endsWith(".cxx") || pathString.endsWith(".cc")) {
                    sourceFiles.add(p);
                    System.out.println(p.toAbsolutePath());
                }
            }
        }
    }

    public static void setCommand() throws Exception {
        // Without compiler-path the concatenation yields "null/bin/gcc.exe", so the existence
        // check below fails with that path in its message.
        String compilerPath = buildInfo.get("compiler-path"),
                gcc = compilerPath + "/bin/gcc.exe",
                includes = compilerPath + "/include",
                libraries = compilerPath + "/lib",
                debug = buildInfo.getOrDefault("debug", ""),
                flags = buildInfo.getOrDefault("flags", ""),
                outputPath = getCwd() + "/" + buildInfo.getOrDefault("output-path", ""),
                name = buildInfo.getOrDefault("name", "");

        if (!Files.exists(Path.of(gcc)))
            throw new Exception("Compiler was not found at '" + gcc + "'.");
        else if (!Files.isDirectory(Path.of(includes)))
            throw new Exception("Include folder of compiler was not found at '" + includes + "'.");
        else if (!Files.isDirectory(Path.of(libraries)))
            throw new Exception("Library folder of compiler was not found at '" + libraries + "'.");

        // createDirectory makes only the last path element, so any parent named in output-path
        // must already exist.
        if (!Files.isDirectory(Path.of(outputPath)))
            Files.createDirectory(Path.of(outputPath));

        String cleanPath = Path.of(outputPath).toAbsolutePath().toString();

        String debugPath = cleanPath + "/debug";
        String releasePath = cleanPath + "/release";
        if (!Files.isDirectory(Path.of(debugPath)))
            Files.createDirectory(Path.of(debugPath));
        if (!Files.isDirectory(Path.of(releasePath)))
            Files.createDirectory(Path.of(releasePath));

        // For example, name "app" and output-path "out" give <cwd>/out/debug/app.exe and
        // <cwd>/out/release/app.exe.
        debugPath = debugPath + "/" + name + ".exe";
        releasePath = releasePath + "/" + name + ".exe";

        StringBuilder sources = new StringBuilder();
        for (Path s : sourceFiles)
            sources.append(s.toAbsolutePath().toString() + " ");

        // debug must be exactly "0" or "1"; a missing key defaults to "" and is rejected. "1" also
        // adds -g and writes into the debug folder.
        if (debug.equals("0"))
            command = gcc + " " + sources.toString() + " -o " + releasePath + " -I" + includes + " -L" + libraries + " " + flags;
        else if (debug.equals("1"))
            command = gcc + " " + sources.toString() + " -o " + debugPath + " -I" + includes + " -L" + libraries + " -g " + flags;
        else
            throw new Exception("Expected debug to be '0' (release) or '1' (debug).");

        System.out.println(command);
    }

    public static void compile() throws Exception {
        // Only the error stream is read, to its end, so the compiler's errors and warnings are
        // what gets printed.
        Process p = Runtime.getRuntime().exec(command);
        BufferedInputStream input = new BufferedInputStream(p.getErrorStream());
        String stderr = new String(input.readAllBytes());
        input.close();
        System.out.println(stderr);
    }

    public static void printBar() { System.out.println("********************************"); }
    public static void printStatus(String status) { System.out.println("  > " + status); }

    public static void main(String[] args) {
        printBar();
        printStatus("Marten's basic C/C++ builder");
        printBar();



        try {
            printStatus("Loading .build file...");
            loadBuildFile();

            printStatus("Gathering source files...");
            searchSourceFile(getCwd());

            printStatus("Building command...");
            setCommand();

            printStatus("Executing command...");
            compile();

            printBar();
        }
        catch (Exception ex) {
            // Both the message and the stack trace are shown for any failure in the steps above.
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
