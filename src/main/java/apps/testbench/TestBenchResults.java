/*
 * Prints a table of test-program results for one emulator target, as tab-padded plain text or as
 * an HTML page. main reads the arguments and calls checkTarget, which picks the test list file,
 * the column headers and one results file per column. getTests and getResults then load these
 * files, and each listed test is looked up in every column's results by a key made from its path,
 * program, type and mount images. All state is held in static fields shared by the methods. The
 * output helpers all switch on outMode, and resetOptions must run before setOptions for each test
 * line so that mount settings from one line do not carry over to the next.
 */
package apps.testbench;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

public class TestBenchResults {
    private static boolean skipInteractive = false;
    private static boolean skipPassed = false;
    private static String exitOptions;
    private static String testProgVideoType;
    /**
     * -1 marks an option that the current test line did not set; 0 and 1 come from the old and new
     * variants in setOptions.
     */
    private static int new_cia_enabled, new_sid_enabled;
    private static boolean reu_enabled,georam_enabled,plus60k_enabled,plus256k_enabled,dqbb_enabled,ramcart_enabled,isepic_enabled ;
    private static String mountd64, mountg64, mountcrt;

    private static String target = "";       // name of target
    private static String filter = "";       // substring of the path of tests to restrict to
    private static String testListFile = "";  // name of test list file for single target
    private static boolean verbose = false;  // be more verbose or not
    private static String headers[] = {};     // headers for columns
    private static String resultsFile[] ;     // results file names for columns
    private static final String lineFeed = "\n";  // line ending
    private static String outMode = "";      // output mode to use
    private static List<String> testList;   // single target test run
    private static HashMap<String,String> resultLists[]; // parsed results, one map per column

    /**
     * Loads every line of the test list, comment lines included; main skips the lines that start
     * with '#'. If the file cannot be read, the program exits with -1.
     */
    private static void getTests(String f) {
        try {
            testList = Files.readAllLines(Paths.get(f), Charset.defaultCharset());
        } catch (IOException e) {
            System.out.println(f + " not found");
            System.exit(-1);
        }

    }

    /**
     * Fills resultList with one entry per result line that has at least four comma-separated
     * fields. The value is field 2, the result. The key keeps fields 0, 1 and 3 onward and drops
     * field 2. This gives it the same shape as the key built in main, where path, program and type
     * come first. If the file cannot be read, the exception is ignored and the map stays empty, so
     * that column shows n/a everywhere. If two lines give the same key, the later one wins.
     */
    private static void getResults(String f, HashMap<String,String>resultList) {
        try {
            List<String> list = Files.readAllLines(Paths.get(f), Charset.defaultCharset());
            for (String line : list) {
                if (!line.isEmpty() && line.charAt(0) != '#') {
                    String[] array = line.split(",");
                    if (array.length > 3) {
                        StringBuilder s = new StringBuilder();

                        s.append(array[0]).append(',');
                        s.append(array[1]).append(',');
                        s.append(array[3]).append(',');

                        for (int i = 4; i<array.length; i++) {
                            s.append(array[i]).append(',');
                        }
                        // we want the maximum size for the array to put together a unique key
                        for (int i = array.length; i<1+(2*3); i++) {
                            s.append(',');
                        }
                        resultList.put(s.toString(),array[2]);
                    }

                }
            }
        } catch (IOException e) {
        }
    }

    private static String outputHeader(){
        switch (outMode){
            case "html":
                return "<html>"+lineFeed+"<head>"+lineFeed+"<title>VICE testbench results (\""+target+"\")</title>"+lineFeed+
                "<style type=\"text/css\">"+lineFeed +
                "body                  { background-color: #ffffff; color: #000000; font: normal 10px Verdana, Arial, sans-serif;}"+lineFeed+
                "#maintable            { border-collapse: collapse; border: 1px solid black; }"+lineFeed+
                "#maintable td         { border: 1px solid black; }"+lineFeed+
                "#maintable td.inter   { background-color: #cccccc; color: #888888; }"+lineFeed+
                "#maintable td.na      { background-color: #cccccc; color: #888888; }"+lineFeed+
                "#maintable td.ok      { background-color: #ccffcc; color: #00ff00; }"+lineFeed+
                "#maintable td.error   { background-color: #ffcccc; color: #ff0000; }"+lineFeed+
                "#maintable td.timeout { background-color: #ccccff; color: #0000ff; }"+lineFeed+
                "</style>"+lineFeed+
                "</head>"+lineFeed+
                "<body>"+lineFeed+
                "<a href=\"results.html\">index</a>"+lineFeed+
                "<a href=\"sid.html\">sid</a>"+lineFeed+
                "<a href=\"c64.html\">c64</a>"+lineFeed+
                "<a href=\"vic20.html\">vic20</a>"+lineFeed+
                "<a href=\"c128.html\">c128</a>"+lineFeed+
                "<a href=\"plus4.html\">plus4</a>"+lineFeed+
                "<a href=\"pet.html\">pet</a>"+lineFeed+
                "<a href=\"dtv.html\">dtv</a>"+lineFeed+
                "<a href=\"scpu.html\">scpu</a>"+lineFeed+
                "<a href=\"cbm5x0.html\">cbm5x0</a>"+lineFeed+
                "<a href=\"cbm2.html\">cbm2</a>"+lineFeed+
                "<hr><table style=\"width: 100%\" id=\"maintable\">"+lineFeed;
            default:
                return "";
        }
    }

    private static String outputFooter() {
        switch (outMode) {
            case "html":
                return "</table>"+lineFeed+
                        "</body></html>"+lineFeed;
            default:
                return "";
        }
    }

    /**
     * Header-row start. The empty path takes the branch that gives two blank cells in HTML, above
     * the test and type columns, and gives nothing in text mode.
     */
    private static String outputRowStart(){
        return outputRowStart("", "","","" ,"","");
    }

    private static URL baseURL;
    private static final String SFLINK = "https://sourceforge.net/p/vice-emu/code/HEAD/tree/testprogs/testbench/";
    /**
     * For HTML, resolves the test directory against baseURL and the program and mount images
     * against that directory, and links them with "?format=raw" appended. The parameters mountd64,
     * mountg64 and mountcrt shadow the static fields of the same names, so changing them here does
     * not touch the fields.
     */
    private static String outputRowStart(String path, String exe, String type, String mountd64, String mountg64, String mountcrt){
        switch (outMode){
            case "html":
                if (!path.equals("")){
                    URL pathUrl = getURL(baseURL,path);
                    URL exeURL = getURL(pathUrl,exe);
                    if (!mountd64.equals("")) {
                        mountd64 = "<a href=\"" + getURL(pathUrl,mountd64) +"?format=raw\">"+mountd64+"</a> "+lineFeed;
                    }
                    if (!mountg64.equals("")) {
                        mountg64= "<a href=\"" + getURL(pathUrl,mountg64) + "?format=raw\">"+mountg64+"</a> "+lineFeed;
                    }
                    if (!mountcrt.equals("")) {
                        mountcrt= "<a href=\"" + getURL(pathUrl,mountcrt) + "?format=raw\">"+mountcrt+"</a> "+lineFeed;
                    }

                    return "<tr><td>"+lineFeed+
                            "<a href=\"" + pathUrl + "\">" + path + "</a> " +lineFeed+
                            "<a href=\"" + exeURL + "?format=raw\">" + exe + "</a> " +lineFeed+
                            mountd64 + mountg64 +mountcrt +
                            "</td>"+lineFeed+
                            ((!type.equals("exitcode")) ? " <td>" + type + "</td>" : "  <td></td>")+lineFeed;
                }else {
                    return "<tr><td></td><td></td>"+lineFeed;
                }

            default:
                return "";
        }
    }

    /**
     * In text mode the row ends with the path and program name after the result columns, so each
     * test is named at the end of its line. For the header row this is just a single space and a
     * line feed.
     */
    private static String outputRowEnd(String path, String exe){
        switch (outMode){
            default:
                return path + " " + exe + lineFeed;
            case "html":
                return "</tr>"+lineFeed;
        }
    }

    /**
     * In text mode, pads the header to at least 10 characters and adds a tab so it lines up with
     * the results from outputColumn.
     */
    private static String outputRowHeader(String header){
        switch (outMode){
            case "html":
                return "<th>"+header+"</th>"+lineFeed;
            default:
                StringBuilder s = new StringBuilder(header);
                while (s.length()<10) { s.append(' ');}
                return s.toString()+"\t";
        }
    }

    private static String outputColumn(String result,String type) {
        switch (outMode) {
            default:
                // Wraps the result in brackets and pads it to 10 characters. For example, "ok"
                // becomes "[ok]" followed by six spaces and then a tab.
                StringBuilder s = new StringBuilder('['+result+']');
                while (s.length()<10) { s.append(' ');}
                return s.toString()+"\t";
            case "html":
                switch (result) {
                    case "n/a":
                        // An interactive test with no recorded result is shown as "manual" rather
                        // than n/a.
                        if (type.equals("interactive")){
                            return "  <td class=\"inter\">manual</td>"+lineFeed;
                        } else {
                            return "  <td class=\"na\">"+result+"</td>"+lineFeed;
                        }
                    case "ok":
                        return "  <td class=\"ok\">"+result+"</td>"+lineFeed;
                    case "error":
                        return "  <td class=\"error\">"+result+"</td>"+lineFeed;
                    case "timeout":
                        return "  <td class=\"timeout\">"+result+"</td>"+lineFeed;
                    default:
                        return "  <td>"+result+"</td>"+lineFeed;
                }
        }

    }

    /**
     * Called before each test line is parsed. The mount fields must be empty by default because
     * they become part of the lookup key.
     */
    private static void resetOptions(){
        exitOptions = "";
        testProgVideoType ="";
        new_cia_enabled = -1;
        new_sid_enabled = -1;
        reu_enabled = false;
        georam_enabled = false;
        plus60k_enabled = false;
        plus256k_enabled = false ;
        dqbb_enabled = false ;
        ramcart_enabled = false ;
        isepic_enabled = false ;
        mountd64 = "";
        mountg64 = "";
        mountcrt = "";
    }

    /**
     * Applies one option field from a test list line. Names that are not recognised and do not
     * carry a mount prefix are ignored.
     */
    private static void setOptions(String opt){
        switch (opt){
            case "default": exitOptions = "";break;
            case "vicii-pal":  testProgVideoType ="PAL"; break;
            case "vicii-ntsc": testProgVideoType ="NTSC";break;
            case "vicii-ntscold": testProgVideoType ="NTSCOLD"; break;
            case "cia-old": new_cia_enabled = 0; break;
            case "cia-new": new_cia_enabled = 1; break;
            case "sid-old": new_sid_enabled = 0; break;
            case "sid-new": new_sid_enabled = 1; break;
            case "reu512k":  reu_enabled = true ; break;
            case "geo256k":  georam_enabled = true ; break;
            case "plus60k" : plus60k_enabled = true ; break;
            case "dqbb": dqbb_enabled = true ; break;
            case "ramcart128k": ramcart_enabled = true ; break;
            case "isepic": isepic_enabled = true; break;
            default:
                // substring(9) drops the nine-character prefix, so "mountd64:disk.d64" gives
                // "disk.d64".
                if (opt.startsWith("mountd64:")) { mountd64=opt.substring(9);}
                if (opt.startsWith("mountg64:")) { mountg64=opt.substring(9);}
                if (opt.startsWith("mountcrt:")) { mountcrt=opt.substring(9);}
        }
    }

    /**
     * If spec cannot be resolved against context, prints the stack trace and returns context
     * unchanged, so the link points to the parent location instead.
     */
    private static URL getURL(URL context, String spec){
        try {
            return new URL(context, spec);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return context;
    }

    /**
     * Sets the test list and the result columns for a target name. An unknown name ends the
     * program with -1 before target is assigned.
     */
    private static void checkTarget(String t) {
        switch (t) {
            case "c64":
                testListFile = "c64-testlist.in";
                headers = new String []{"x64","x64sc","x128 (c64)","z64k (c64)","z64k (c128/c64)","hoxs64","micro64","emu64","yace","chameleon","c64rmk2"};
                break;
            case "c128":
                testListFile = "c128-testlist.in";
                headers = new String []{"x128","z64k (c128)"};
                break;
            case "scpu":
                testListFile = "scpu-testlist.in";
                headers = new String []{"xscpu64"};
                break;
            case "pet":
                testListFile = "pet-testlist.in";
                headers = new String []{"xpet"};
                break;
            case "cbm5x0":
                testListFile = "cbm510-testlist.in";
                headers = new String []{"xcbm5x0"};
                break;
            case "cbm2":
                testListFile = "cbm610-testlist.in";
                headers = new String []{"xcbm2"};
                break;
            case "vic20":
                testListFile = "vic20-testlist.in";
                headers = new String []{"xvic","z64k (vic20)","cham20"};
                break;
            case "plus4":
                testListFile = "plus4-testlist.in";
                headers = new String []{"xplus4"};
                break;
            case "dtv":
                testListFile = "dtv-testlist.in";
                headers = new String []{"x64dtv"};
                break;
            case "sid":
                testListFile = "vsid-testlist.in";
                headers = new String []{"vsid"};
                break;
            default:
                System.out.println(t+" is not a valid target. (--help to get help)");
                System.exit(-1);
        }
        target = t;
        // resultsFile has the same index order as headers, and main builds resultLists in that
        // same order.
        resultsFile = new String[headers.length];

        for (int i = 0; i < resultsFile.length; i++ ) {
            StringBuilder s = new StringBuilder();
            // Builds the file name from the header with parentheses, spaces and slashes removed.
            // For example, "z64k (c128/c64)" becomes "results/z64kc128c64-result.txt".
            for (char c : headers[i].toCharArray()) {
                switch (c) {
                    case '(':
                    case ' ':
                    case ')':
                    case '/': // left out of the file name
                        break;
                    default:
                        s.append(c);
                        break;
                }
            }
            resultsFile[i] = "results/"+s.toString()+"-result.txt";
        }
    }

    private static String showHelp(){
        return
                " - show results from test programs.\n" +
                "usage:  [target] <filter> <options>\n" +
                "  targets: c64, c128, scpu, dtv, pet, cbm2, cbm5x0, vic20, plus4, sid\n" +
                "  <filter> is a substring of the path of tests to restrict to\n" +
                "  --help       show this help\n" +
                "  --html       output html\n" +
                "  --errors     output only rows that contain errors\n" +
                "  --verbose    be more verbose";
    }

    private static void checkParams() {
        // target stays empty only when no argument other than an option was given, because
        // checkTarget exits on an invalid name.
        if (target.equals("")) {
            System.out.println("error: no valid target given (--help to get help)");
            System.exit(-1);
        }

    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println(showHelp());
            System.exit(-1);
        }
        // Arguments are handled in order. The first one that is not an option becomes the target,
        // and every later one replaces filter, so the last one wins. --help exits at once with
        // status 0.
        for (String arg : args) {
            switch (arg) {
                case "--help":
                    System.out.println(showHelp());
                    System.exit(0);
                    break;
                case "--verbose":
                    verbose = true;
                    break;
                case "--errors":
                    // --errors implies HTML output and hides interactive tests and rows without an
                    // error.
                    skipInteractive = true;
                    skipPassed = true;
                    // Fall through to html output
                case "--html":
                    outMode = "html";
                    break;
                default:
                    // An unknown option exits with -1.
                    if (arg.startsWith("--")) {
                        System.out.println("error: unknown option " + arg);
                        System.exit(-1);
                    }
                    if (target.equals("")) {
                        checkTarget(arg);
                    } else {
                        filter = arg;
                    }
            }
        }
        checkParams();
        getTests(testListFile);

        // Each column gets its own map, loaded from the results file with the same index.
        resultLists = new HashMap[headers.length];
        for (int i = 0; i < resultLists.length; i++) {
            resultLists[i] = new HashMap<>();
            getResults(resultsFile[i], resultLists[i]);
        }

        try {
            // If this fails, baseURL stays null.
            baseURL = new URL(SFLINK);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        System.out.print(outputHeader());

        // table header
        System.out.print(outputRowStart());

        for (String header : headers){
            System.out.print(outputRowHeader(header));
        }
        System.out.print(outputRowEnd("",""));

        // Prints one row for each test line that has at least three fields, whose path joined with
        // its program name contains filter, and that is not dropped by --errors. An empty filter
        // matches every test.
        for (String line : testList){
            if (!line.startsWith("#")) {
                resetOptions();

                String[] fields = line.split(",");
                // Fields from index 4 onward are options. These must be applied before the key is
                // built, because the mount values are part of it.
                for (int i=4; i<fields.length; i++){
                    setOptions(fields[i]);
                }
                if (fields.length > 2 && (fields[0] + fields[1]).contains(filter) && !(skipInteractive && fields[2].equals("interactive"))) {
                    // Mirrors the key format of getResults. With no mounts this is
                    // "path,exe,type,,,,"; with a d64 image it is "path,exe,type,disk.d64,,,".
                    String key = fields[0] +','+ fields[1] +','+ fields[2] +','+ mountd64 +','+ mountg64 +','+ mountcrt +',';
                    boolean error = false;
                    for (HashMap<String, String> results : resultLists) {
                        // error becomes true if any column recorded "error" for this test. In
                        // --errors mode this is what keeps the row.
                        error |= "error".equals(results.get(key));
                    }
                    if (skipPassed && !error) {
                        continue;
                    }
                    System.out.print(outputRowStart(fields[0], fields[1],fields[2],mountd64,mountg64,mountcrt));

                    for (int i = 0; i<headers.length; i++) {
                        if (resultLists[i].containsKey(key)) {
                            System.out.print(outputColumn(resultLists[i].get(key),fields[2]));
                        } else {
                            // A column whose results have no entry for this key is shown as n/a.
                            System.out.print(outputColumn("n/a",fields[2]));
                        }
                    }
                    System.out.print(outputRowEnd(fields[0], fields[1]));
                }
            }
        }
        System.out.print(outputFooter());
    }
}
