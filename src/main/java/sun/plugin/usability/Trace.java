/*
 * Sends trace output to standard error by category, with the categories fixed once from system
 * properties when the class loads. Setting javaplugin.trace to true (any case) turns on default
 * tracing. javaplugin.trace.option then picks net, security or ext, or all three when it is absent
 * or "all". Each print method writes only when its own flag is set.
 */
package sun.plugin.usability;

import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public class Trace {

    private static boolean bDefaultTraceOn = false;
    private static boolean bExtTraceOn = false;
    private static boolean bSecurityTraceOn = false;
    private static boolean bNetTraceOn = false;

    static {
	// Properties are read inside doPrivileged so the read is checked against this class's
	// permissions rather than its callers'.
	final String traceEnable = AccessController.doPrivileged(
	        new GetPropertyAction("javaplugin.trace"));
	if ( (traceEnable != null) && (traceEnable.equalsIgnoreCase("true")) ) {
	    final String option = AccessController.doPrivileged(
	            new GetPropertyAction("javaplugin.trace.option"));
	    bDefaultTraceOn = true;
	    // An unrecognized option leaves only default tracing on.
	    if ( (option == null) || (option.equalsIgnoreCase("all")) ) {
		bNetTraceOn = true;
		bSecurityTraceOn = true;
		bExtTraceOn      = true;
	    }
	    else if ( option.equalsIgnoreCase("net") ) {
		bNetTraceOn = true;
	    }
	    else if ( option.equalsIgnoreCase("security") ) {
		bSecurityTraceOn = true;
	    }
	    else if ( option.equalsIgnoreCase("ext") ) {
		bExtTraceOn = true;
	    }
	}
    }

    public static boolean isEnabled() {
        // Category flags are only set together with bDefaultTraceOn, so this is true exactly when
        // javaplugin.trace is true.
        return (bDefaultTraceOn || 
	        bNetTraceOn || 
		bSecurityTraceOn || 
		bExtTraceOn);

    }

    public static void print(String s) {
	// print also ends the line, the same as println; the flush pushes the text out at once.
	if ( bDefaultTraceOn ) {
	    System.err.println(s);
	    System.err.flush();
	}
    }

    public static void println(String s) {
	if ( bDefaultTraceOn ) {
	    System.err.println(s);
	    System.err.flush();
	}
    }

    public static void println(Throwable t) {
	if ( bDefaultTraceOn ) {
	    // The stack trace goes to standard error as well.
	    t.printStackTrace();
	}
    }

    public static void netPrint(String s) {
	if ( bNetTraceOn ) {
	    System.err.println(s);
	    System.err.flush();
	}
    }

    public static void netPrintln(String s) {
	if ( bNetTraceOn ) {
	    System.err.println(s);
	    System.err.flush();
	}
    }

    public static void netPrintln(Throwable t) {
	if ( bNetTraceOn ) {
	    t.printStackTrace();
	}
    }

    public static void securityPrint(String s) {
	if ( bSecurityTraceOn ) {
	    System.err.println(s);
	    System.err.flush();
	}
    }

    public static void securityPrintln(String s) {
	if ( bSecurityTraceOn ) {
	    System.err.println(s);
	    System.err.flush();
	}
    }

    public static void securityPrintln(Throwable t) {
	if ( bSecurityTraceOn ) {
	    t.printStackTrace();
	}
    }
    
    public static void extPrint(String s) {
	if ( bExtTraceOn ) {
	    System.err.println(s);
	    System.err.flush();
	}
    }

    public static void extPrintln(String s) {
	if ( bExtTraceOn ) {
	    System.err.println(s);
	    System.err.flush();
	}
    }

    public static void extPrintln(Throwable t) {
	if ( bExtTraceOn ) {
	    t.printStackTrace();
	}
    }
}
