/*
 * Installs an optional extension that an applet asks for into the first directory named by
 * java.ext.dirs, after the user agrees and the jar proves fully signed. installExtension
 * substitutes the OS name into the URL, shows a Yes/No/Always dialog, then has checkForSignature
 * load each class and read each entry through a PluginClassLoader rooted at the jar's host. Only a
 * signed jar is opened and handed to installJarFile. That method picks one of three routes from
 * the manifest: run a Java installer's main, extract and run a native installer, or download the
 * jar again into the extension directory.
 */
package sun.plugin;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import sun.misc.ExtensionInfo;
import sun.misc.ExtensionInstallationException;
import sun.misc.ExtensionInstallationProvider;
import sun.plugin.security.PluginClassLoader;
import sun.plugin.usability.Trace;

public class ExtensionInstallationImpl implements ExtensionInstallationProvider {
  /**
   * Returns whatever installJarFile reports. A user refusal or a jar that fails the signature
   * check ends in ExtensionInstallationException. Socket, I/O and malformed-URL failures are only
   * logged, and the method then returns false.
   */
  public boolean installExtension(ExtensionInfo requested, ExtensionInfo installed) throws ExtensionInstallationException {
    Trace.extPrintln("Plugin requested to install " + requested);
    // The file name is taken from the substituted URL, so a placeholder in the last path segment
    // is already replaced when the name is cut out.
    String fileName = makePlatformDependent(extractJarFileName(requested.url));
    String jarUrl = makePlatformDependent(requested.url);
    // The dialog comes before any network access, so a refusal downloads nothing.
    if (!askUserForAknowledgment(requested, installed))
      throw new ExtensionInstallationException("User denied installation of " + jarUrl); 
    try {
      // The loader that passed the signature check is the same one later used to load a manifest
      // Main-Class, so a Java installer runs from the classes that were verified.
      ClassLoader classLoader = checkForSignature(new URL(jarUrl));
      if (classLoader != null) {
        // The "jar:...!/" form names the whole archive, so the JarURLConnection yields a JarFile
        // for the entire jar instead of a single entry.
        URL url = new URL("jar:" + jarUrl + "!/");
        Trace.extPrintln("Downloading " + jarUrl + " filename " + fileName);
        return installJarFile(classLoader, jarUrl, fileName, (((JarURLConnection)url.openConnection()).getJarFile()));
      } 
      throw new ExtensionInstallationException(jarUrl + ": Jar File not signed");
    } catch (SocketException socketException) {
      Trace.extPrintln("Cannot download the jar File " + jarUrl);
    } catch (MalformedURLException malformedURLException) {
      malformedURLException.printStackTrace();
    } catch (IOException iOException) {
      Trace.extPrintln("Cannot download the jar File " + jarUrl);
    } 
    return false;
  }
  
  /**
   * Runs privileged and returns the PluginClassLoader only when every check passes, otherwise
   * null. Each .class entry is loaded and must report signers unless it is an interface. Each
   * non-directory entry outside META-INF is also read to the end and must carry certificates.
   * Failing to open the jar, or a malformed host URL, also gives null.
   */
  private ClassLoader checkForSignature(final URL jar) throws IOException {
    return (ClassLoader)AccessController.doPrivileged(new PrivilegedAction() {
          public Object run() {
            URL hostUrl;
            JarFile jarFile;
            try {
              String host = jar.getHost();
              hostUrl = new URL(jar.getProtocol(), host, jar.getPort(), "");
              Trace.extPrintln("Host url is " + hostUrl);
            } catch (MalformedURLException malformedURLException) {
              return null;
            } 
            PluginClassLoader pluginClassLoader = new PluginClassLoader(hostUrl);
            pluginClassLoader.addMyJar(hostUrl, jar.toString());
            try {
              URL jarEntryUrl = new URL("jar:" + jar + "!/");
              jarFile = (((JarURLConnection)jarEntryUrl.openConnection()).getJarFile());
              Trace.extPrintln("Jar file is " + jarFile.getName());
            } catch (IOException iOException) {
              return null;
            } 
            boolean signed = true;
            Enumeration enumeration = jarFile.entries();
            while (enumeration.hasMoreElements()) {
              JarEntry jarEntry = (JarEntry)enumeration.nextElement();
              Trace.extPrintln("Entry " + jarEntry.getName());
              if (jarEntry.getName().endsWith(".class")) {
                Trace.extPrintln("Class " + jarEntry.getName());
                // Maps an entry path to a binary class name, e.g. "com/x/Y.class" becomes
                // "com.x.Y".
                String className = jarEntry.getName().substring(0, jarEntry.getName().lastIndexOf(".class")).replace('/', '.');
                Trace.extPrintln("Trying to load " + className);
                try {
                  Class clazz = pluginClassLoader.loadClass(className);
                  Trace.extPrintln(clazz + " signers " + clazz.getSigners());
                  // Interfaces are exempt from the signer test. A class that cannot be found is
                  // skipped here and is judged only by the certificate pass below.
                  if (!clazz.isInterface() && clazz.getSigners() == null)
                    signed = false;
                } catch (ClassNotFoundException classNotFoundException) {}
              } 
              // META-INF holds the signature files themselves, and directory entries have no
              // content to verify, so neither needs certificates.
              if (!jarEntry.getName().startsWith("META-INF") && !jarEntry.isDirectory())
                try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
                  byte[] buffer = new byte[8192];
                  // the entry's certificates are only known once it has been read completely
                  while (inputStream.read(buffer, 0, buffer.length) != -1);
                  Certificate[] certificates = jarEntry.getCertificates();
                  Trace.extPrintln("For entry " + jarEntry.getName() + " certs are: ");
                  if (certificates != null) {
                    for (int i = 0; i < certificates.length; i++)
                      Trace.extPrintln(certificates[i].toString()); 
                    // Skips the statement that marks the jar unsigned; an entry with at least one
                    // certificate counts as signed.
                    continue;
                  } 
                  signed = false;
                } catch (Throwable throwable) {
                  signed = false;
                } 
            } 
            // The loop never stops early, so every entry is traced even after the jar is known to
            // be unsigned.
            if (signed)
              return pluginClassLoader; 
            return null;
          }
        });
  }
  
  /**
   * Builds a message from how the installed version compares with the requested one, or a plain
   * installation message when nothing is installed. Returns true for Yes (index 0) or Always
   * (index 2). No, and closing the dialog (CLOSED_OPTION, -1), give false. Always is handled
   * exactly like Yes; nothing is remembered.
   */
  private boolean askUserForAknowledgment(ExtensionInfo requested, ExtensionInfo installed) {
    String message;
    if (installed != null) {
      switch (installed.isCompatibleWith(requested)) {
        case ExtensionInfo.REQUIRE_SPECIFICATION_UPGRADE:
          message = "The applet requires a newer version (specification" + requested.specVersion + ") of extension " + installed.title;
          break;
        case ExtensionInfo.REQUIRE_IMPLEMENTATION_UPGRADE:
          message = "The applet requires a newer version (implementation " + requested.implementationVersion + ") of extension " + installed.title;
          break;
        case ExtensionInfo.REQUIRE_VENDOR_SWITCH:
          message = "The applet require the " + requested.vendor + "(" + requested.vendorId + ") extension " + installed.title;
          break;
        default:
          message = "The applet require the installation of " + requested.name + " from " + requested.url;
          break;
      }  
    } else {
      message = "The applet require the installation of " + requested.name;
    } 
    String location = makePlatformDependent(requested.url);
    String dialogText = message + "\n from " + location;
    Object[] options = { getMessage("security_dialog.buttonYes"), getMessage("security_dialog.buttonNo"), getMessage("security_dialog.buttonAlways") };
    // With a null parent the dialog is centred on screen, and Yes is the preselected button.
    int choice = JOptionPane.showOptionDialog(null, dialogText, getMessage("security_dialog.caption"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    if (choice == 0 || choice == 2) {
      Trace.extPrintln("Starting download from " + requested.url);
    } else {
      Trace.extPrintln("Download not granted by user");
    } 
    return (choice == 0 || choice == 2);
  }
  
  /**
   * Returns false when the jar has no manifest or no main attributes. Otherwise it returns the
   * outcome of the chosen installer route. The target is only the first entry of java.ext.dirs;
   * e.g. "A:B" with ':' as path separator gives "A".
   */
  private boolean installJarFile(final ClassLoader loader, String jarUrl, String fileName, JarFile jarFile) throws IOException {
    Trace.extPrintln("Starting the installation of " + jarFile.getName());
    Manifest manifest = jarFile.getManifest();
    if (manifest != null) {
      String extDirs = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
              return System.getProperty("java.ext.dirs");
            }
          });
      StringTokenizer stringTokenizer = new StringTokenizer(extDirs, File.pathSeparator);
      String extDir = stringTokenizer.nextToken();
      Trace.extPrintln("Raw Extension in " + extDir);
      Attributes attributes = manifest.getMainAttributes();
      if (attributes != null) {
        // a Main-Class runs a java installer, an installation entry runs a native one, otherwise the jar is copied as is
        String value = attributes.getValue(Attributes.Name.MAIN_CLASS);
        if (value != null) {
          Trace.extPrintln("Require java install ");
          return launchJavaInstaller(loader, value, extDir);
        } else if ((value = attributes.getValue(Attributes.Name.EXTENSION_INSTALLATION)) != null) {
          Trace.extPrintln("Require native installation");
          return launchNativeInstallation(value, jarFile, extDir);
        } else {
          return installRawExtension(jarUrl, fileName, extDir);
        } 
      } 
    } 
    return false;
  }
  
  /**
   * The destination is extDir plus the name cut from the URL. The jar is fetched a second time
   * rather than copied from the already opened JarFile. The local copy is then checked again
   * through a file: URL.
   */
  private boolean installRawExtension(String jarUrl, String fileName, String extDir) throws IOException {
    String destPath = extDir + File.separatorChar + fileName;
    final File destFile = new File(destPath);
    Trace.extPrintln("Dest File would be " + destFile);
    return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
          public Object run() {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
              URL sourceUrl = new URL(jarUrl);
              inputStream = sourceUrl.openConnection().getInputStream();
              outputStream = new FileOutputStream(destFile);
              // Copy closes both streams itself. The close calls that follow, and those in
              // finally, cover the paths where Copy did not finish.
              ExtensionInstallationImpl.this.Copy(inputStream, outputStream);
              inputStream.close();
              outputStream.close();
              // a new download of the jar: it is kept only when it too is signed
              if (ExtensionInstallationImpl.this.checkForSignature(destFile.toURI().toURL()) == null) {
                destFile.delete();
                return Boolean.FALSE;
              }
            } catch (IOException iOException) {
              // An I/O failure leaves whatever was written at destFile in place and reports false.
              iOException.printStackTrace();
              return Boolean.FALSE;
            } finally {
              try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
              } catch (IOException iOException) {}
            } 
            return Boolean.TRUE;
          }
        })).booleanValue();
  }
  
  /**
   * Loads the manifest's Main-Class through the verifying loader and calls its static
   * main(String[]) with destDir as the only argument. Any Throwable inside the privileged block,
   * such as a missing class or an exception from main, is printed and turned into false. The outer
   * catch covers failures of doPrivileged itself.
   */
  private boolean launchJavaInstaller(final ClassLoader classLoader, final String mainClass, final String destDir) {
    try {
      return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
              try {
                Trace.extPrintln("Trying to load " + mainClass);
                Class clazz = classLoader.loadClass(mainClass);
                Trace.extPrintln("Success " + clazz);
                Class parameterTypes[] = new Class[1];
                parameterTypes[0] = String[].class;
                String args[] = new String[1];
                args[0] = destDir;
                Method method = clazz.getMethod("main", parameterTypes);
                Object invokeArgs[] = new Object[1];
                // The String[] is wrapped in an Object[] so that invoke passes it as main's single
                // argument instead of spreading its elements as separate arguments.
                invokeArgs[0] = args;
                method.invoke(null, invokeArgs);
                Trace.extPrintln("Done !");
              } catch (Throwable throwable) {
                throwable.printStackTrace();
                return Boolean.FALSE;
              } 
              return Boolean.TRUE;
            }
          })).booleanValue();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      return false;
    } 
  }
  
  /**
   * Extracts the entry named by the manifest into user.dir, marks it executable, and starts it as
   * a process. A non-modal dialog with a cycling progress bar stays up until the process ends,
   * then the extracted file is deleted. The installer's exit code is not examined, so any finished
   * run returns true; any Throwable returns false.
   */
  private boolean launchNativeInstallation(final String installName, final JarFile jarFile, String extDir) {
    Trace.extPrintln("Launching " + installName);
    try {
      return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
              try {
                String userDir = System.getProperty("user.dir");
                InputStream inputStream = jarFile.getInputStream(jarFile.getEntry(installName));
                String installerPath = userDir + File.separator + installName;
                FileOutputStream fileOutputStream = new FileOutputStream(installerPath);
                ExtensionInstallationImpl.this.Copy(inputStream, fileOutputStream);
                new File(installerPath).setExecutable(true);
                Process process = Runtime.getRuntime().exec(new String[] { installerPath });
                JProgressBar jProgressBar = new JProgressBar(0, 100);
                JDialog jDialog = new JDialog((Frame)null, "Java Extension Installation", false);
                JPanel jPanel = new JPanel();
                jPanel.add(new JLabel("   Waiting for installation    "));
                jPanel.add(new JLabel(installName));
                jPanel.add(new JLabel("       to finish        "));
                jPanel.add(jProgressBar);
                jDialog.getContentPane().add(jPanel);
                jProgressBar.setVisible(true);
                jDialog.setSize(250, 150);
                jDialog.setLocation(200, 200);
                jDialog.show();
                boolean running = true;
                int progress = 0;
                // poll the installer until it exits, cycling the progress bar meanwhile
                while (running) {
                  try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, which drives the polling branch below.
                    process.exitValue();
                    running = false;
                  } catch (IllegalThreadStateException illegalThreadStateException) {
                    Thread.sleep(1000L);
                    // Progress climbs 0, 10, ..., 100, and on reaching 110 goes back to 0, so one
                    // full cycle takes about eleven one-second polls.
                    progress += 10;
                    if (progress == 110)
                      progress = 0; 
                    jProgressBar.setValue(progress);
                    System.out.print(" ");
                    System.out.flush();
                  } 
                } 
                // Sends a closing event rather than disposing directly; a JDialog's default close
                // operation hides it.
                jDialog.dispatchEvent(new WindowEvent(jDialog, WindowEvent.WINDOW_CLOSING));
                System.out.println("");
                File file = new File(installerPath);
                file.delete();
              } catch (Throwable throwable) {
                throwable.printStackTrace();
                return Boolean.FALSE;
              } 
              return Boolean.TRUE;
            }
          })).booleanValue();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      return false;
    } 
  }
  
  private String extractJarFileName(String url) {
    int fragmentIndex = url.indexOf('#');
    int separatorIndex;
    if (fragmentIndex == -1) {
      separatorIndex = url.lastIndexOf('/');
      if (separatorIndex < url.lastIndexOf('\\'))
        separatorIndex = url.lastIndexOf('\\'); 
    } else {
      // lastIndexOf with fromIndex searches backwards from the '#', so separators inside the
      // fragment are ignored.
      separatorIndex = url.lastIndexOf('/', fragmentIndex);
      if (separatorIndex < url.lastIndexOf('\\', fragmentIndex))
        separatorIndex = url.lastIndexOf('\\', fragmentIndex);
    } 
    if (separatorIndex == -1)
      return null; 
    return url.substring(separatorIndex + 1, (fragmentIndex == -1) ? url.length() : fragmentIndex);
  }
  
  /**
   * Copies through a 10240-byte buffer until end of stream, then closes both streams, so callers
   * must not use them afterwards.
   */
  private void Copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[10240];
    int read;
    do {
      read = in.read(buffer);
      if (read != -1)
        out.write(buffer, 0, read); 
    } while (read != -1);
    in.close();
    out.close();
  }
  
  /** Replaces the "$(os.name)$" placeholder with the OS name, spaces turned into dashes. */
  private String makePlatformDependent(String url) {
    String placeholder = "$(os.name)$";
    int index = url.indexOf(placeholder);
    String result = url;
    if (index != -1) {
      String osName = System.getProperty("os.name");
      osName = osName.replace(' ', '-');
      result = url.substring(0, index) + osName + url.substring(index + placeholder.length(), url.length());
    } 
    return result;
  }
  
  /**
   * Localized dialog captions and button labels come from AppletViewer's message lookup by key.
   */
  private static String getMessage(String key) {
    return AppletViewer.getMessage(key);
  }
}
