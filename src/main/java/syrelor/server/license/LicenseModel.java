package syrelor.server.license;

import syrelor.data.id.RecordID;
import syrelor.data.record.User;
import syrelor.server.persistence.TrackerPersistence;
import syrelor.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The license model is responsible for managing license
 * information and assigning licenses to users.
 */
public class LicenseModel {
	
	///////////////////////////////////////////////////
	//
	// STATIC DATA MEMBERS
	//
	
	private static File[] LICENSE_FILES = {
		new File("licenses.dat"),
		new File("lib/licenses.dat")
	};
	
	private static File[] LICENSE_ACQUISITION_FILES = {
		new File("licenses.ack"),
		new File("lib/licenses.ack")
	};
	
	/**
	 * This list is static and shared by every LicenseModel, and each assignLicenses call reads it
	 * again.
	 */
	private static List<License> CORE_LICENSES = new ArrayList<License>();
	
	private TrackerPersistence persistence;
	
	
	//////////////////////////////////////////////////
	//
	// STATIC METHODS
	//
	
	/**
	 * The clearCoreLicenses method clears the core license list in
	 * LicenseModel static memory space.
	 */
	public static void clearCoreLicenses() {
		CORE_LICENSES.clear();
	}
	
	/**
	 * A core license is a license object which is embedded in the
	 * distribution program space.
	 * 
	 * @param license License object
	 */
	public static void addCoreLicense(License license) {
		CORE_LICENSES.add(license);
	}
	
	public static void clearLicenseFiles() {
		// With no files, loadLicenses draws only on core licenses and those saved on users.
		LICENSE_FILES = new File[0];
	}
	
	public static void defaultLicenseFiles() {
		LICENSE_FILES = new File[] {
				new File("licenses.dat"),
				new File("lib/licenses.dat")
			};
	}
	
	
	public static int getCoreLicenseCount() {
		return CORE_LICENSES.size();
	}
	
	
	/**
	 * Adds the demo license to the core licenses, ignoring any failure.
	 */
	public static void setDefaultLicenses() {
		try {
			// If the demo license cannot be built, the core list is left unchanged.
			LicenseModel.addCoreLicense(new License(License.DEMO_LICENSE));
		} catch (Throwable ignore) {}
	}
	
	
	///////////////////////////////////////////////////
	//
	// INSTANCE DATA MEMBERS
	//
	
	private String licenseAcquisition = null;		// Code sent with automatic license requests (optionally null)
	/**
	 * This set is never cleared, so each assignLicenses call adds to it. addLicense keeps one
	 * license per key.
	 */
	private Set<License> licenses = new HashSet<License>();		// Set of all licenses
	
	/**
	 * Holds only users with a parseable saved license as of the last assignLicenses call.
	 */
	private Map<RecordID, License> userLicenseMap = new HashMap<RecordID, License>();
	
	private static final String FREE_LICENSE_PATH = "http://license-server.example/auto_license.jsp?license=demo";
	private static final String AUTO_LICENSE_PATH = "http://license-server.example/auto_license.jsp";
	

	///////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	
	
	/**
	 * Constructor for a new empty LicenseModel instance.  The persistence
	 * model is necessary to store and retrieve the licenses and information
	 * needed to assign them.
	 * 
	 * @param persistence TrackerPersistence instance encapsulating data storage mechanism
	 */
	public LicenseModel(TrackerPersistence persistence) {
		this.persistence = persistence;
		
		// Load the license acquisition code
		loadLicenseAcquisition();
	}
	
	
	
	////////////////////////////////////////////////
	//
	// METHODS
	//
	
	/**
	 * Loads the first non-empty line of the license acquisition file (if it exists).
	 */
	protected void loadLicenseAcquisition() {
		// The first existing file with a non-empty line wins. On an I/O error the next file is
		// tried.
		for (File licenseFile : LICENSE_ACQUISITION_FILES) {
			if (licenseFile.exists()) {
				try {
					FileInputStream inputStream = new FileInputStream(licenseFile);
					String line = null;
					while((line = IOUtil.readLine(inputStream)) != null) {
						if (line.length() > 0) {
							licenseAcquisition = line;
							return;
						}
					}
				} catch (IOException ignore) {}
			}
		}
	}
	
	
	/**
	 * Loads the licenses from disk and adds the core licenses.
	 */
	protected void loadLicenses() {
		// Every existing license file is read, not only the first. Core licenses are added last
		// through addLicense, so for a shared key the later expiration wins.
		for (File licensesFile : LICENSE_FILES) {
			if (licensesFile.exists()) {
				try {
					FileInputStream inputStream = new FileInputStream(licensesFile);
					String line = null;
					while((line = IOUtil.readLine(inputStream)) != null) {
						License license = License.getInstance(line);
						if (license != null) {
							addLicense(license, licenses);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		for (License license : CORE_LICENSES) {
			addLicense(license, licenses);
		}
	}
	
	
	/**
	 * Returns true if the user with the given ID has a license
	 * assigned.
	 * 
	 * @param userID RecordID object identifying a prospective user
	 * @return True if user is licensed, false otherwise
	 */
	public boolean isUserLicensed(RecordID userID) {
		return userLicenseMap.containsKey(userID);
	}
	
	
	/**
	 * Returns true if the user with the given ID has an expired
	 * license assigned.
	 * 
	 * @param userID RecordID object identifying a prospective user
	 * @return True if user has expired license, false otherwise
	 */
	public boolean isUserLicenseExpired(RecordID userID) {
		return userLicenseMap.containsKey(userID) && userLicenseMap.get(userID).isExpired();
	}
	
	
	/**
	 * The assignLicenses method is charged with checking each enabled
	 * user to be sure they all have valid licenses by the time it
	 * finishes.  It may remove licenses from expired users and reassign
	 * them to valid ones.
	 */
	public void assignLicenses() {
		// Load the existing licenses from disk
		loadLicenses();
		
		// Collect the non-deleted users and add their saved licenses to the license set
		List<RecordID> userIDs = persistence.getAllUserIDs();
		List<User> users = new ArrayList<User>();
		
		// Licenses saved on deleted users still enter the pool before those users are cleared
		// below, so they become free for reassignment.
		for (RecordID userID : userIDs) {
			String licenseString = persistence.getUserLicense(userID);
			
			// Load saved license data if we haven't seen it yet
			if (licenseString != null) {
				try {
					License myLicense = new License(licenseString);
					addLicense(myLicense, licenses);
				} catch (Exception e) {
					// Ignore unreadable license
				}
			}
			
			// Get the user object
			User user = (User)persistence.loadRecord(userID);
			
			// Remove license from deleted users
			if (user.isDeleted()) {
				if (licenseString != null) {
					persistence.setUserLicense(userID, null);
				}
			} else {
				users.add(user);
			}
		}
		
		
		// Check whether each active user has a valid license; if not, use
		// needReassignment to indicate that licenses must be redistributed.
		boolean needReassignment = false;
		
		// Keep track of all assigned licenses and unassign two or more
		// users who have the same one
		Set<String> assignedLicenses = new HashSet<String>();
		
		// Process users and ascertain if any don't have valid licenses
		Users:for (User user : users) {
			String licenseString = persistence.getUserLicense(user.getID());
			
			// Enforce only one user per license
			if (licenseString != null) {
				// The first user in persistence order keeps a shared license string and every
				// later holder loses it. This check runs before the needReassignment test, so
				// duplicates are cleared even after reassignment has been flagged.
				if (assignedLicenses.contains(licenseString)) {
					persistence.setUserLicense(user.getID(), null);
					licenseString = null;
				} else {
					assignedLicenses.add(licenseString);
				}
			}
			
			// Only do this if we haven't already discovered a need for reassignment
			if (!needReassignment) {
				// Check the user's license if there is one
				if (licenseString != null) {
					try {
						License myLicense = new License(licenseString);
						
						if (!myLicense.isExpired() && licenses.contains(myLicense)) {
							if (!myLicense.isExpired() && licenses.contains(myLicense)) {
								// The user is rewritten only when the stored status or expiration
								// differs, so a run with nothing to change does not bump revision
								// numbers.
								if (!"VALID".equals(user.getLicenseStatusString()) || user.getLicenseExpirationDate() == null) {
									user.setRevisionNumber(persistence.reserveRevisionNumber());
									user.setModifiedDate(new Date());
									user.setLicenseStatusExpiration("VALID", myLicense.getExpirationDate());
									persistence.saveRecord(user);
								}
							}
							continue Users;
						} else {
							needReassignment = true;
						}
					} catch (Exception e) {
						// If license can't be loaded, then indicate that reassignment should take place
						needReassignment = true;
					}
				} else if (user.isEnabled()) {
					// Enabled user without a license
					needReassignment = true;
				}
			}
		}
		
		if (needReassignment) {
			// Prepare lists of spare licenses and expired licenses
			Set<License> spareLicenses = new HashSet<License>();
			Set<License> expiredLicenses = new HashSet<License>();
			for (License license : licenses) {
				if (license.isExpired()) {
					expiredLicenses.add(license);
				} else {
					spareLicenses.add(license);
				}
			}
			
			// Process the users and disposition licenses
			for (User user : users) {
				License myLicense = null;
				String licenseString = persistence.getUserLicense(user.getID());
				try {
					myLicense = new License(licenseString);
				} catch (Exception e) {}
				
				if (licenses.contains(myLicense)) {
					if (myLicense != null && !myLicense.isExpired() && user.isEnabled()) {
						// A license kept by an enabled user is taken out of both pools so it
						// cannot be handed to anyone else below.
						spareLicenses.remove(myLicense);
						expiredLicenses.remove(myLicense);
						if (!"VALID".equals(user.getLicenseStatusString()) || user.getLicenseExpirationDate() == null) {
							user.setRevisionNumber(persistence.reserveRevisionNumber());
							user.setModifiedDate(new Date());
							user.setLicenseStatusExpiration("VALID", myLicense.getExpirationDate());
							persistence.saveRecord(user);
						}
					} else if (myLicense != null && !myLicense.isExpired() && !user.isEnabled()) {
						// Take the license from the disabled user and make it available for reassignment
						spareLicenses.add(myLicense);
						expiredLicenses.remove(myLicense);
						persistence.setUserLicense(user.getID(), null);
						user.setRevisionNumber(persistence.reserveRevisionNumber());
						user.setModifiedDate(new Date());
						user.setLicenseStatus("MISSING");
						persistence.saveRecord(user);
					} else if (myLicense != null && myLicense.isExpired()) {
						// An expired license is taken from its holder but stays in the expired
						// pool, so it may still be reassigned with EXPIRED status.
						spareLicenses.remove(myLicense);
						expiredLicenses.add(myLicense);
						persistence.setUserLicense(user.getID(), null);
						user.setRevisionNumber(persistence.reserveRevisionNumber());
						user.setModifiedDate(new Date());
						user.setLicenseStatus("MISSING");
						persistence.saveRecord(user);
					} else if (licenseString != null) {
						persistence.setUserLicense(user.getID(), null);
						user.setRevisionNumber(persistence.reserveRevisionNumber());
						user.setModifiedDate(new Date());
						user.setLicenseStatus("MISSING");
						persistence.saveRecord(user);
						spareLicenses.remove(myLicense);
						expiredLicenses.remove(myLicense);
					}
				} else {
					persistence.setUserLicense(user.getID(), null);
					user.setRevisionNumber(persistence.reserveRevisionNumber());
					user.setModifiedDate(new Date());
					user.setLicenseStatus("MISSING");
					persistence.saveRecord(user);
					spareLicenses.remove(myLicense);
					expiredLicenses.remove(myLicense);
				}
			}
			
			// Prepare iterators for assigning spare and expired licenses
			Iterator<License> spareLicenseIterator = spareLicenses.iterator();
			Iterator<License> expiredLicenseIterator = expiredLicenses.iterator();
			
			// Assign unassigned licenses to active users without one
			for (User user : users) {
				if (user.isEnabled()) {
					String licenseString = persistence.getUserLicense(user.getID());
					if (licenseString == null) {
						License license = null;
						// Expired licenses are handed out only once no spare license remains, and
						// the user is then marked EXPIRED instead of VALID.
						if (spareLicenseIterator.hasNext()) {
							license = spareLicenseIterator.next();
							spareLicenseIterator.remove();
							user.setLicenseStatusExpiration("VALID", license.getExpirationDate());
						} else if (expiredLicenseIterator.hasNext()) {
							license = expiredLicenseIterator.next();
							expiredLicenseIterator.remove();
							user.setLicenseStatusExpiration("EXPIRED", license.getExpirationDate());
						}
						if (license != null) {
							persistence.setUserLicense(user.getID(), license.getLicense());
							user.setRevisionNumber(persistence.reserveRevisionNumber());
							user.setModifiedDate(new Date());
							persistence.saveRecord(user);
						}
					}
				}
			}
			
			// Assign remaining spare or expired licenses to disabled users
			// without one, otherwise mark them as missing
			for (User user : users) {
				if (!user.isEnabled()) {
					String licenseString = persistence.getUserLicense(user.getID());
					if (licenseString == null) {
						License license = null;
						if (spareLicenseIterator.hasNext()) {
							license = spareLicenseIterator.next();
							spareLicenseIterator.remove();
							user.setLicenseStatusExpiration("VALID", license.getExpirationDate());
						} else if (expiredLicenseIterator.hasNext()) {
							license = expiredLicenseIterator.next();
							expiredLicenseIterator.remove();
							user.setLicenseStatusExpiration("EXPIRED", license.getExpirationDate());
						}
						if (license != null) {
							persistence.setUserLicense(user.getID(), license.getLicense());
							user.setRevisionNumber(persistence.reserveRevisionNumber());
							user.setModifiedDate(new Date());
							persistence.saveRecord(user);
						} else if (!"MISSING".equals(user.getLicenseStatusString())) {
							user.setLicenseStatus("MISSING");
							user.setRevisionNumber(persistence.reserveRevisionNumber());
							user.setModifiedDate(new Date());
							persistence.saveRecord(user);
						}
					}
				}
			}
			
			// Try to autoload licenses from the web if necessary
			for (User user : users) {
				if (user.isEnabled()) {
					String licenseString = persistence.getUserLicense(user.getID());
					if (licenseString == null) {
						License license = getAutomaticLicense();
						if (license == null) {
							// When the server returns nothing usable, the user is disabled rather
							// than left enabled without a license.
							user.setEnabled(false);
							user.setRevisionNumber(persistence.reserveRevisionNumber());
							user.setModifiedDate(new Date());
							user.setLicenseStatus("MISSING");
							persistence.saveRecord(user);
						} else {
							user.setEnabled(true);
							user.setRevisionNumber(persistence.reserveRevisionNumber());
							user.setModifiedDate(new Date());
							if (license.isExpired()) {
								user.setLicenseStatusExpiration("EXPIRED", license.getExpirationDate());
							} else {
								user.setLicenseStatusExpiration("VALID", license.getExpirationDate());
							}
							persistence.setUserLicense(user.getID(), license.getLicense());
							user.setRevisionNumber(persistence.reserveRevisionNumber());
							user.setModifiedDate(new Date());
							persistence.saveRecord(user);
						}
					}
				}
			}
		}
		
		// Re-populate the map
		userLicenseMap.clear();
		
		// The map is rebuilt only from non-deleted users whose stored string parses, so
		// isUserLicensed is false for everyone else until the next run.
		for (User user : users) {
			String licenseString = persistence.getUserLicense(user.getID());
			if (licenseString != null) {
				try {
					License myLicense = new License(licenseString);
					userLicenseMap.put(user.getID(), myLicense);
				} catch (License.LicenseException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	///////////////////////////////////////////////////
	//
	// PRIVATE METHODS
	//
	
	/**
	 * The addLicense method adds a license to the set if it doesn't already
	 * exist or replaces an existing one with the same key that expires earlier
	 * 
	 * @param newLicense The license to be added
	 * @param licenses The set of all valid licenses
	 * @return True if the license was added, false if it was ignored
	 */
	private static boolean addLicense(License newLicense, Collection<License> licenses) {
		License existingLicense = null;
		// Each pass removes one other license with the same key that expires earlier than the new
		// one, and bails out as soon as one expires later. Per key, only the latest-expiring
		// license stays in the set.
		while ((existingLicense = findExistingLicense(newLicense, licenses)) != null) {
			if (existingLicense.getExpirationDate().before(newLicense.getExpirationDate())) {
				licenses.remove(existingLicense);
			} else if (existingLicense.getExpirationDate().after(newLicense.getExpirationDate())) {
				return false;
			}
		}
		
		if (!licenses.contains(newLicense)) {
			licenses.add(newLicense);
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * The findExistingLicense method looks for and returns a license
	 * which is not equal to the given license but has the same key.
	 * 
	 * @param newLicense License object
	 * @param licenses Collection of license objects
	 * @return License which matches keys or null if none found
	 */
	private static License findExistingLicense(License newLicense, Collection<License> licenses) {
		for (License oldLicense : licenses) {
			// A license equal to the new one is skipped, so an entry already in the set is never
			// treated as its own same-key rival.
			if (!oldLicense.equals(newLicense)) {
				if (oldLicense.getKey().equals(newLicense.getKey())) {
					return oldLicense;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * The getAutomaticLicense method requests a new license from the license
	 * server, passing the license acquisition code if there is one.
	 * 
	 * @return Fully initialized license object (may be null)
	 */
	private License getAutomaticLicense() {
		// The acquisition code is appended exactly as read from the file. Without one, the request
		// carries no query string.
		return getAutomaticLicense(AUTO_LICENSE_PATH + (licenseAcquisition != null ? "?license=" + licenseAcquisition : ""));
	}
	
	
	/**
	 * The getAutomaticLicense method reads a license from the given URL.
	 * 
	 * @param freeLicenseURL URL of the license server script
	 * @return Fully initialized license object (may be null)
	 */
	private License getAutomaticLicense(String freeLicenseURL) {
		BufferedReader reader = null;
		try {
			try {
				URL url = new URL(freeLicenseURL);
				URLConnection connection = url.openConnection();
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String response = "";
				String line = null;
				while((line = reader.readLine()) != null) {
					// Lines are joined with CRLF and no separator trails, e.g. lines "a" and "b"
					// give "a\r\nb".
					if (response.length() > 0) {
						response += "\r\n";
					}
					response += line;
				}
				
				// Any failure here, including a response that does not parse as a license, makes
				// this method return null.
				License license = new License(response);
				
				return license;
			} catch (Throwable ignore) {
				
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (Throwable ignore) {}
		
		return null;
	}
	
	
}
