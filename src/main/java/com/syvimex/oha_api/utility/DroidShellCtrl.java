package com.syvimex.oha_api.utility;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the app's native libraries (lib<name>.so from the APK's native library folder).
 */
public class DroidShellCtrl {

    /** Libraries this class loader holds as a copy (see loadCopy). */
    private static final Set<String> copies = new HashSet<>();

    /**
     * Loads lib<name>.so; throws UnsatisfiedLinkError when it is not there. A JVM lets one class
     * loader load a given file; a test host runs several app class loaders (Robolectric sandboxes)
     * in one JVM, so a library already loaded by another one is loaded again from a copy.
     */
    public static void loadLib(Context context, String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            if (e.getMessage() == null || !e.getMessage().contains("already loaded in another classloader")) {
                throw e;
            }
            loadCopy(name, e);
        }
        DebugLog.logInfo("DroidShellCtrl.loadLib(" + name + ") done");
    }

    /**
     * System.load of a temporary copy of lib<name>.so from java.library.path: a file of another
     * name is a new library to the JVM, so this class loader's native methods link against it.
     */
    private static synchronized void loadCopy(String name, UnsatisfiedLinkError e) {
        if (copies.contains(name)) {
            return;
        }
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir, System.mapLibraryName(name));
            if (!lib.isFile()) {
                continue;
            }
            try {
                File copy = File.createTempFile("lib" + name + "-", ".so");
                Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
                // the loaded library stays mapped; the file itself is no longer needed
                copy.delete();
            } catch (IOException io) {
                throw e;
            }
            copies.add(name);
            return;
        }
        throw e;
    }
}
