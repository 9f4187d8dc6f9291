// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.util;

import java.io.File;

/** Resolves resource names against the engine's resource directory. */
public class ResourceLocator {
	private final File dir;

	public ResourceLocator(File dir) {
		this.dir = dir;
	}

	public File getFile(String name) {
		File file = new File(name);
		return file.isAbsolute() ? file : new File(dir, name);
	}
}
