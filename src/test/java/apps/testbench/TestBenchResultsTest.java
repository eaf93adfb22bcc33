/*
 * Runs TestBenchResults' main in a fresh JVM on the current class path, with the temporary folder
 * as its working directory, and checks the merged output and the exit code. The folder holds a
 * list of four tests plus result files for x64 and x64sc. Each row then shows one result per
 * emulator column, or [n/a] where a file has no line for that test.
 */
package apps.testbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs TestBenchResults' main in its own process, in a folder holding a test list and results.
 */
public class TestBenchResultsTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private int exitCode;

    @BeforeClass
    public static void lists() throws Exception {
        write("c64-testlist.in", "# tests\ncia/,t1.prg,exitcode,100\ncia/,t2.prg,exitcode,100\nvic/,v1.prg,screenshot,100\nvic/,i1.prg,interactive,100,mountcrt:c.crt\n");
        // x64 reports t1 and the interactive i1 as errors; x64sc reports t1 ok, t2 error and v1
        // timeout, after a comment line.
        write("results/x64-result.txt", "cia/,t1.prg,error,exitcode\nvic/,i1.prg,error,interactive,,,c.crt\n");
        write("results/x64sc-result.txt", "# results\ncia/,t1.prg,ok,exitcode\ncia/,t2.prg,error,exitcode\nvic/,v1.prg,timeout,screenshot\n");
    }

    private static void write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> run(String... args) throws Exception {
        String[] command = {new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), TestBenchResults.class.getName()};
        // Error text joins the same stream, so usage and error messages come back among the
        // returned lines.
        Process process = new ProcessBuilder(concat(command, args)).directory(folder.getRoot()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child
        // process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        // String.split drops trailing empty strings, so a final newline adds no line.
        return Arrays.asList(output.split("\n"));
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Finds a row by its "dir/ name" ending; a missing row gives null, and the caller's startsWith
     * then throws.
     */
    private static String row(List<String> lines, String test) {
        return lines.stream().filter(l -> l.endsWith(test)).findFirst().orElse(null);
    }

    @Test
    public void printsEachResultInItsColumn() throws Exception {
        List<String> lines = run("c64");
        assertEquals(0, exitCode);
        // Each cell is padded to 10 characters and then a tab: "x64" plus 7 spaces, "[error]" plus
        // 3, "[timeout]" plus 1.
        assertTrue(lines.get(0).startsWith("x64       \tx64sc     \t"));
        assertTrue(row(lines, "cia/ t1.prg").startsWith("[error]   \t[ok]      \t[n/a]     \t"));
        assertTrue(row(lines, "cia/ t2.prg").startsWith("[n/a]     \t[error]   \t"));
        assertTrue(row(lines, "vic/ v1.prg").startsWith("[n/a]     \t[timeout] \t"));
        assertTrue(row(lines, "vic/ i1.prg").startsWith("[error]   \t[n/a]     \t"));
        // A header and four test rows; the list's comment line adds none.
        assertEquals(5, lines.size());
    }

    @Test
    public void htmlMarksCellsByResult() throws Exception {
        String html = String.join("\n", run("c64", "--html"));
        assertTrue(html.startsWith("<html>"));
        assertTrue(html.contains("<td class=\"ok\">ok</td>"));
        assertTrue(html.contains("<td class=\"timeout\">timeout</td>"));
        assertTrue(html.contains("<td class=\"inter\">manual</td>"));
        assertTrue(html.contains("vic/c.crt?format=raw"));
        assertTrue(html.endsWith("</body></html>"));
    }

    @Test
    public void filterKeepsTestsWhosePathHoldsIt() throws Exception {
        // "vic/v" is in vic/v1.prg's path but not in vic/i1.prg's, which leaves the header and one
        // row.
        List<String> lines = run("c64", "vic/v");
        assertEquals(2, lines.size());
        assertTrue(row(lines, "vic/ v1.prg") != null);
    }

    @Test
    public void errorsKeepOnlyRowsWithAnErrorAndNoInteractiveTests() throws Exception {
        // t1 and t2 each have an error in some column. v1 has only a timeout, and i1 has an error
        // but is interactive.
        String html = String.join("\n", run("c64", "--errors"));
        assertTrue(html.contains("t1.prg"));
        assertTrue(html.contains("t2.prg"));
        assertFalse(html.contains("v1.prg"));
        assertFalse(html.contains("i1.prg"));
    }

    @Test
    public void usageErrors() throws Exception {
        assertTrue(run().contains("usage:  [target] <filter> <options>"));
        // A missing target exits with 255, while --help exits with 0.
        assertEquals(255, exitCode);
        assertTrue(run("--help").contains("  --errors     output only rows that contain errors"));
        assertEquals(0, exitCode);
        assertEquals("c65 is not a valid target. (--help to get help)", run("c65").get(0));
        assertEquals(255, exitCode);
        assertEquals("error: unknown option --csv", run("c64", "--csv").get(0));
        assertEquals(255, exitCode);
        assertEquals("error: no valid target given (--help to get help)", run("--verbose").get(0));
        assertEquals(255, exitCode);
    }
}
