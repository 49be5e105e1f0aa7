/*
 * Bootstraps the server by adding every .jar directly inside the working directory and lib to a
 * new class loader, then invoking the main method of syrelor.server.app.ServerApplication
 * reflectively through it.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class server {

	public static ClassLoader loadJars(File[] dirList) {

		List<URL> urlList = new ArrayList<URL>();
		for (File directory : dirList) {
			if (directory != null && directory.exists() && directory.isDirectory()) {
				for (File file : directory.listFiles()) {
					// Every jar is taken, with no per-platform filtering and no log file.
					if (file.getName().toLowerCase().endsWith(".jar")) {
						try {
							System.out.println("Add to classpath: " + file);
							urlList.add(file.toURL());
						} catch (MalformedURLException ignored) {
						}
					}
				}
			}
		}

		if (urlList.size() > 0) {
			URL[] urls = urlList.toArray(new URL[urlList.size()]);
			// The new loader's parent is this class's loader, which is also returned unchanged
			// when no jar was found.
			return new URLClassLoader(urls, server.class.getClassLoader());
		}
		return server.class.getClassLoader();
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		ClassLoader loader = loadJars(new File[] { new File("."), new File("lib") });
		Class app = loader.loadClass("syrelor.server.app.ServerApplication");
		Method mainMethod = app.getMethod("main", new Class[] { args.getClass() });
		mainMethod.setAccessible(true);
		Thread.currentThread().setContextClassLoader(loader);
		mainMethod.invoke(null, new Object[] { args });
	}
}
