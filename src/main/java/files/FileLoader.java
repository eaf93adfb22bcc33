/*
 * Offers a Load menu item and a Save action over one shared file chooser, and picks the format by
 * the chosen file's extension, searching the given formats in array order. Load reads the whole
 * file into that format's buffer. Save writes the format's current data, and falls back to the
 * first format when the extension matches none.
 */
package files;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

/**
 * Loads a chosen file into the format whose extension it has, and saves a format under a chosen
 * name.
 */
public class FileLoader {
    public final JMenuItem load;
    public final Action save_as;
    private final FileFormat[] formats;
    private final JFileChooser chooser;

    public FileLoader(FileFormat[] formats, String name, File directory) {
        this.formats = formats;
        // One chooser serves both dialogs, so each one opens in the folder the last one was left
        // in.
        chooser = new JFileChooser(directory);
        // trim drops the trailing space when name is empty, so the item reads just Load.
        load = new JMenuItem(("Load " + name).trim());
        load.addActionListener(e -> {
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                FileFormat format = format(chooser.getSelectedFile());
                // On load, a file whose extension matches no format is ignored.
                if (format != null) {
                    format.read(readFileBytes(chooser.getSelectedFile()));
                }
            }
        });
        save_as = new AbstractAction(("Save " + name).trim()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    FileFormat format = format(chooser.getSelectedFile());
                    (format == null ? formats[0] : format).write(chooser.getSelectedFile().getPath());
                }
            }
        };
    }

    /**
     * The format whose extension the file has, or null.
     */
    private FileFormat format(File file) {
        for (FileFormat format : formats) {
            // The match ignores case, so GAME.ZSF finds the zsf format, and the first matching
            // format in the array wins.
            if (file.getName().toLowerCase().endsWith("." + format.extension)) {
                return format;
            }
        }
        return null;
    }

    public static byte[] readFileBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // A read failure gives an empty array, which read() takes as a file already at its
            // end.
            e.printStackTrace();
            return new byte[0];
        }
    }
}
