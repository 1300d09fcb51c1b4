// Stand-in for SecureJarHandler's SecureJar: only what this project calls.
package cpw.mods.jarhandling;

import java.nio.file.Path;

public interface SecureJar {
    /** The root of the jar's files. */
    Path getRootPath();
}
