package sun.plugin;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The Java console: a window that takes System.out and System.err from the moment it is made,
 * so it shows what the plug-in and its applets print. Closing it hides it.
 */
public class JavaRunTime {
    private static JavaRunTime console;

    private final Frame frame;
    private final TextArea text;
    private final PrintStream out;

    private JavaRunTime() {
        frame = new Frame(AppletViewer.getMessage("console_caption"));
        text = new TextArea(24, 80);
        text.setEditable(false);
        frame.add(text);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frame.setVisible(false);
            }
        });
        out = new PrintStream(new OutputStream() {
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                text.append(new String(b, off, len));
            }
        }, true);
        System.setOut(out);
        System.setErr(out);
    }

    public static void showJavaConsole(boolean visible) {
        getJavaConsole().frame.setVisible(visible);
    }

    public static synchronized JavaRunTime getJavaConsole() {
        if (console == null) {
            console = new JavaRunTime();
        }
        return console;
    }

    /** Writes a short help about this window into it. */
    public void displayHelp() {
        String[] lines = AppletViewer.getMessageArray("console_help");
        for (int i = 0; i < lines.length; i++) {
            out.println(lines[i]);
        }
    }
}
