package sun.plugin;

// TODO issue 5
public class JavaRunTime {
    public static void showJavaConsole(boolean visible) {
    }

    public static JavaRunTime getJavaConsole() {
        return new JavaRunTime();
    }

    public void displayHelp() {
    }
}
