/*
 * Holds version numbers as compile-time constants and formats them as strings. main rewrites those
 * constants in a Java source file: it reads four version parts from files, stamps the current
 * time, writes the build date to a file, then calls searchAndReplaceRegion once per inline region
 * tag pair. The getters read only the compiled constants, so a rewrite shows only after
 * recompiling.
 */
package syrelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Version {
	/**
	 * Replaces whatever lies between a case-insensitive match of search1 and the next match of
	 * search2 on the same line, once per line. A missing file is left alone and nothing is
	 * written.
	 */
	private static void searchAndReplaceRegion(String filename, String search1, String search2, String replace) throws IOException {
		int position, endposition;
		File file = new File(filename);
		if (! file.exists())
			return;
		try {
			search1 = search1.toUpperCase();
			search2 = search2.toUpperCase();
			BufferedReader reader = new BufferedReader(new FileReader(file));
			StringBuffer out = new StringBuffer();
			while (reader.ready()) {
				String line = reader.readLine();
				if (line != null) {
					String upcaseLine = line.toUpperCase();
					StringBuffer newString = new StringBuffer();
					if ((position = upcaseLine.indexOf(search1)) != -1) {
						if ((endposition = upcaseLine.indexOf(search2, position + search1.length())) > position) {
							position += search1.length();
							newString.append(line.substring(0, position));
							newString.append(replace);
							newString.append(line.substring(endposition, line.length()));
						}
						else {
							newString.append(line);
						}
					}
					else {
						newString.append(line);
					}
					// Every line, changed or not, is written back ending in CRLF.
					newString.append("\r\n");
					out.append(newString.toString());
				}
			}
			reader.close();
			// The whole file is buffered by now, so opening it for writing truncates it only after
			// reading is done.
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.write(out.toString());
			fileWriter.close();
		}
		catch (IOException e) {
			throw e;
		}
	}

	// the values between the inline region tags are rewritten by main(); don't change them by hand.
	public static final long VERSION_UID = /*[VERSION*/200911020806L/*VERSION]*/;
	public static final long BUILD = /*[BUILD*/20091102L/*BUILD]*/;
	public static final int MAJOR_VERSION = /*[MAJOR_VERSION*/1/*MAJOR_VERSION]*/;
	public static final int DATA_INTERFACE_VERSION = /*[DATA_VERSION*/2/*DATA_VERSION]*/;

	public static final int MINOR_VERSION = /*[MINOR_VERSION*/3/*MINOR_VERSION]*/;
	public static final int DEV_VERSION = /*[DEV_VERSION*/0/*DEV_VERSION]*/;

	public static String getBuildDate() {
		DateFormat fromFormat = new SimpleDateFormat("yyyyMMdd");
		DateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Parses BUILD's digits as yyyyMMdd and reformats them, so 20091102 becomes
			// 2009-11-02. An unparseable value gives an empty string.
			return toFormat.format(fromFormat.parse(Long.toString(BUILD)));
		} catch (ParseException e) {
			return "";
		}
	}

	public static int getMajorVersion() {
		return MAJOR_VERSION;
	}

	public static int getDataInterfaceVersion() {
		return DATA_INTERFACE_VERSION;
	}

	public static int getMinorVersion() {
		return MINOR_VERSION;
	}

	public static int getDevelopmentVersion() {
		return DEV_VERSION;
	}

	public static String getBuildNumber() {
		return Long.toString(BUILD, 10);
	}

	public static String getFullVersion() {
		String fullVersion;
		
		// Joins the parts with dots, e.g. 1.2.3. A positive dev number appends " b" and that
		// number, giving 1.2.3 b4.
		fullVersion = Integer.toString(getMajorVersion()) + "." + Integer.toString(getDataInterfaceVersion()) + "." + Integer.toString(getMinorVersion());
		
		if (getDevelopmentVersion() > 0) {
			fullVersion += " b" + Integer.toString(getDevelopmentVersion());
		}
		return fullVersion;
	}

	public static String getFullBuildVersion() {
		String fullVersion = getFullVersion();
		fullVersion += " (build " + getBuildNumber() + ")";
		return fullVersion;
	}

	private static String loadString(String filename) throws IOException
	{
		File file = new File(filename);
		FileInputStream inputStream = new FileInputStream(file);
		// The buffer is sized to the file's length, and the bytes are decoded with the platform
		// default charset.
		byte[] input = new byte[(int)file.length()];
		inputStream.read(input);
		inputStream.close();
		return new String(input);
	}
	
	private static void saveString(String filename, String string) throws IOException
	{
		File file = new File(filename);
		FileOutputStream outputStream = new FileOutputStream(file);
		outputStream.write(string.getBytes());
		outputStream.close();
	}
	
	private static String generateUIDVersion(Date date)
	{
		// A minute-precision stamp, e.g. 200911020806, written into the VERSION region.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
		String versionNow = dateFormat.format(date);
		return versionNow;
	}
	
	private static String generateBuildVersion(Date date)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String versionNow = dateFormat.format(date);
		return versionNow;
	}
	
	public static void main(String[] args)
	{
		if (args.length == 6)
		{
			try {
				// [major version file][data interface version file][minor version file][dev version file][build version file][search replace file]
				String majorFilename = args[0];
				String dataFilename = args[1];
				String minorFilename = args[2];
				String devFilename = args[3];
				String buildFilename = args[4];
				String javaFilename = args[5];

				String majorVersion = loadString(majorFilename);
				String dataVersion = loadString(dataFilename);
				String minorVersion = loadString(minorFilename);
				String devVersion = loadString(devFilename);
				// One Date feeds both stamps, so the UID and the build date name the same day.
				Date date = new Date();
				String uid = generateUIDVersion(date);
				String build = generateBuildVersion(date);
				// The build file is saved before any source rewrite, so it stays written even if a
				// later replacement fails.
				saveString(buildFilename, build);

				// Each tag is split into two literals so the full tag never appears on these
				// lines, which the search would otherwise also match if this file is the target.
				// File contents are inserted verbatim, and the timestamps get an L suffix.
				searchAndReplaceRegion(javaFilename, "/*[" + "VERSION*/", "/*VERSION" + "]*/", uid + "L");
				searchAndReplaceRegion(javaFilename, "/*[" + "MAJOR_VERSION*/", "/*MAJOR_VERSION" + "]*/", majorVersion);
				searchAndReplaceRegion(javaFilename, "/*[" + "DATA_VERSION*/", "/*DATA_VERSION" + "]*/", dataVersion);
				searchAndReplaceRegion(javaFilename, "/*[" + "MINOR_VERSION*/", "/*MINOR_VERSION" + "]*/", minorVersion);
				searchAndReplaceRegion(javaFilename, "/*[" + "DEV_VERSION*/", "/*DEV_VERSION" + "]*/", devVersion);
				searchAndReplaceRegion(javaFilename, "/*[" + "BUILD*/", "/*BUILD" + "]*/", build + "L");
				
				System.out.println("The build version has been successfully updated to version \"" + build + "\".");
				System.out.println("The Java Version file has been successfully updated to version \"" + majorVersion + " build " + build + "\".");
				System.exit(0);
			} catch (Throwable t) {
				System.out.println("There was a problem updating the version: " + t.getMessage());
				System.exit(2);
			}
		}
		
		// Reached only when the argument count is not six, and it exits with 1, while success
		// exits with 0 and any Throwable with 2.
		System.out.println("Usage: Version <major-version-filename> <minor-version-filename> <build-version-filename> <search-replace-filename>");
		System.exit(1);
	}
}
