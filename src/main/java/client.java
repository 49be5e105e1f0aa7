/*
 * Bootstraps the client by gathering every .jar found directly in the working directory and its
 * lib subdirectory into a class loader, then reflectively calling the main method of
 * syrelor.client.ClientApplication through that loader. The OS checks decide which JDIC jars make
 * it onto the classpath. Each added jar is reported on standard output and appended to a log file.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class client {

	/**
	 * Matches case-insensitively anywhere in the os.name property; a missing property yields false
	 * instead of an exception.
	 */
	public static boolean isLinux() {
		return System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase().indexOf("linux") != -1;
	}

	public static boolean isWindows() {
		return System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	}

	public static ClassLoader loadJars(File[] dirList) {
		PrintWriter writer = null;
		try {
			// Opened in append mode so each launch adds to the same log; if opening fails the
			// writer stays null and messages go only to standard output.
			writer = new PrintWriter(new FileOutputStream("syrelor-client.log", true));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		List<URL> urlList = new ArrayList<URL>();
		for (File directory : dirList) {
			if (directory != null && directory.exists() && directory.isDirectory()) {
				File[] files = directory.listFiles();

				for (File file : files) {
					if (file.getName().toLowerCase().endsWith(".jar")) {

						try {

							String fileName = file.getName().toLowerCase();

							// Only load the JDIC jars that match the current platform.
							if (fileName.contains("jdic")) {
								// The platform checks are independent, so jdic-win.jar is skipped
								// on Linux and jdic-lin.jar on Windows, while a jar without jdic
								// in its name is always taken.
								if (fileName.contains("lin")) {
									if (!isLinux()) {
										continue;
									}
								}
								if (fileName.contains("win")) {

									if (!isWindows()) {
										continue;
									}
								}
							}

							String message = "Add to classpath: " + file;

							if (writer != null) {
								writer.println(message);
							}

							System.out.println(message);

							urlList.add(file.toURL());

						} catch (MalformedURLException ignored) {
						}
					}
				}
			}
		}

		if (urlList.size() > 0) {
			URL[] urls = urlList.toArray(new URL[urlList.size()]);
			if (writer != null) {
				writer.close();
			}
			// The parent is this class's own loader, so classes it can already see are still
			// reachable from the new loader.
			return new URLClassLoader(urls, client.class.getClassLoader());
		}

		if (writer != null) {
			writer.close();
		}

		// With no jars found, the application class must already be visible to this class's own
		// loader.
		return client.class.getClassLoader();
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		ClassLoader loader = loadJars(new File[] { new File("."), new File("lib") });
		Class app = loader.loadClass("syrelor.client.ClientApplication");
		Method mainMethod = app.getMethod("main", new Class[] { args.getClass() });
		// Set before invoking main so that code looking classes up through the thread context
		// loader also sees the added jars.
		Thread.currentThread().setContextClassLoader(loader);
		mainMethod.invoke(null, new Object[] { args });
	}
}
