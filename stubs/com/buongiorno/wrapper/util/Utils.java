// Stand-in for the wrapper library's Utils, which can't be had here: only the member the app calls.
package com.buongiorno.wrapper.util;

public class Utils {
    // Ends the process with the given status.
    public static void exit(int status) {
        System.exit(status);
    }
}
