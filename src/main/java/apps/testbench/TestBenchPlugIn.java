package apps.testbench;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import ui.Application;

/**
 * Base plug-in whose hooks do nothing. The constructor's maps turn option names from a test list
 * into command-line arguments.
 */
public class TestBenchPlugIn {

    /* we hope that a call to execute() will return "immediately".
     * immediately in this case can be any time.
     */
    public long startTime;
    public void execute(String command)
    {
    }

    /* we also hope that a call to terminate() will return "immediately".
     * immediately in this case is within a second or two.
     */

    public void terminate()
    {
    }
    /* spin a bit to allow the test program in the emu to start if it needs to */
    public boolean isReady()
    {
        // Always false, so this base never reports that the test program is ready.
        return false;
    }
    /* take a screenshot and return it as a PNG stored in a byte array */
    public byte[] screenshot()
    {
        // Returns an empty array rather than null.
        return new byte[0];
    }
    /* let the test harness know that our group of tests is finished */
    public void endTests()
    {
    }
    /* we set up a bufferedImage/screen to store a blank screen in memory */
    protected static BufferedImage blank_screen;

    /* prime our blank screen and compress it when our class is initialized */
    private static byte[] init(){
        // Loaded through the Application class loader, so the name is looked up as a classpath
        // resource, not as a file path.
        try (InputStream image = Application.class.getClassLoader().getResourceAsStream("assets/images/c64_blank.png")) {
            blank_screen = ImageIO.read(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // write the image to a buffer
        try {
            ImageIO.write(blank_screen, "PNG", baos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // blank_screen has no initializer of its own, so the image assigned here is not reset
        // later during static initialization.
        return baos.toByteArray();
    }
    /* we set it here for convenience */
    protected static final byte[] blank_compressed = init();
    /* this stores the options in a map for convenience. */
    public final Map<String, String> options = new HashMap<>();

    /* this stores the mount settings in a map for convenience. */
    public final Map<String, String> mountOptions = new HashMap<>();

    public TestBenchPlugIn() {
        /* these are the options we care about, can be left empty */
        options.put("default", "");
        // Each value is passed as arguments. "default" maps to an empty string and adds nothing.
        options.put("vicii-pal", "-pal");
        options.put("vicii-ntsc", "-ntsc");
        options.put("vicii-ntscold", "-ntscold");
        // One key can expand to several space-separated arguments.
        options.put("cia-old", "-ciamodel 0");
        options.put("cia-new", "-ciamodel 1");
        options.put("sid-old", "-sidenginemodel 256");
        options.put("sid-new", "-sidenginemodel 257");
        options.put("reu512k", "-reu -reusize 512");
        options.put("geo256k", "-georam -georamsize 256");
        options.put("vic20-8k", "-8k");
        options.put("vic20-32k", "-full");
        options.put("vic20-unexp", "-unexp");

        /* for all the mount commands we care about, can be left empty.
         * prefix with -{NUM} e.g -8
         */
        mountOptions.put("mountd64","-8");
        // d64 and g64 images both use the same "-8" prefix.
        mountOptions.put("mountg64","-8");
        mountOptions.put("mountcrt","-cartcrt");
    }
}
