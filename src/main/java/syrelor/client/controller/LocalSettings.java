/*
 * Keeps the client's local settings in the user Preferences node for this package, each stored as
 * a string under the key profile + "_" + setting key, where the default profile is the empty
 * prefix. Setting objects are registered key names, either fixed constants or made on demand for
 * table columns and access-specific values, and every typed getter and putter goes through get and
 * put on the current profile. Loading the class seeds defaults for the default and "demo"
 * profiles, migrates profiles that lack an access class, and then restores the current profile.
 * setProfile must run before a profile's values are read, since it switches the shared profile
 * name, seeds that profile's defaults and first-run values, and normalizes its access class.
 */
package syrelor.client.controller;

import syrelor.util.Base64;
import syrelor.util.MD5;
import syrelor.util.Version;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * All state is static, so the selected profile name and the preferences node are shared by every
 * caller, and switching profile affects all later reads and writes.
 */
public class LocalSettings {
  private static Log log = LogFactoryImpl.getLog(LocalSettings.class);

  /**
   * Names one setting key; each instance registers itself in settingMap when constructed, so
   * getInstance returns one shared object per key and values() lists every key created so far,
   * including column keys made on demand.
   */
  public static class Setting {
    /**
     * Must stay declared before the constants below: static fields initialize in order, and each
     * constant's constructor puts into this map.
     */
    private static HashMap<String, Setting> settingMap = new HashMap<String, Setting>();
    public static final Setting ORIGINAL_VERSION = new Setting("originalVersion");
    public static final Setting ORIGINAL_DATE = new Setting("originalDate");
    public static final Setting LAST_DETECTED_BUILD = new Setting("lastDetectedBuild");
    public static final Setting USAGE_COUNT = new Setting("usageCount");
    public static final Setting IDENTITY = new Setting("identity");
    public static final Setting USE_UPDATE_CHECK = new Setting("useUpdateCheck");
    public static final Setting LAST_CHECK_DATE = new Setting("lastCheckDate");
    public static final Setting LOGIN_NAME = new Setting("loginName");
    public static final Setting LOGIN_PASSWORD = new Setting("loginPassword");
    public static final Setting LANGUAGE = new Setting("language");
    /**
     * Stored under the key "dbType"; being private, it is read only here, by the migration in the
     * static block and the empty default in initDefaults.
     */
    private static final Setting BRIDGE_TYPE = new Setting("dbType");
    public static final Setting ACCESS_CLASS = new Setting("accessClass");
    public static final Setting SHOW_TIPS = new Setting("showTips");
    public static final Setting LAST_LOAD_DIRECTORY = new Setting("lastLoadDirectory");
    public static final Setting LAST_SAVE_DIRECTORY = new Setting("lastSaveDirectory");
    public static final Setting DATE_FORMAT = new Setting("dateFormat");
    public static final Setting TIME_FORMAT = new Setting("timeFormat");
    public static final Setting ISSUES_VIEW_SELECTION = new Setting("issuesTreeSelection");
    public static final Setting ISSUES_QUERY_SELECTION = new Setting("issuesQuerySelection");
    public static final Setting ISSUES_USER_SELECTION = new Setting("issuesUserSelection");
    public static final Setting ISSUES_ITERATION_SELECTION = new Setting("issuesIterationSelection");
    public static final Setting ISSUES_PROJECT_SELECTION = new Setting("issuesProjectSelection");
    public static final Setting WINDOW_MAX = new Setting("winMax");
    public static final Setting WINDOW_X = new Setting("winX");
    public static final Setting WINDOW_Y = new Setting("winY");
    public static final Setting WINDOW_W = new Setting("winW");
    public static final Setting WINDOW_H = new Setting("winH");
    public static final Setting WINDOW_FRAME = new Setting("winFrame");
    private String key = null;

    private Setting(String key) {
      this.key = key;
      settingMap.put(key, this);
    }

    /**
     * An unknown key creates and registers a new Setting, so later calls with the same key return
     * that same instance; the map is a plain HashMap with no locking.
     */
    public static Setting getInstance(String key) {
      if (settingMap.containsKey(key)) {
        return settingMap.get(key);
      } else {
        return new Setting(key);
      }
    }

    /**
     * Builds keys of the form cv_<table>_<column>, e.g. table IssueTable and column RECORD_TYPE
     * give cv_IssueTable_RECORD_TYPE; sort keys below are cs_<table>.
     */
    public static Setting getColumnVisiblityInstance(String tableName, String columnName) {
      return getInstance("cv_" + tableName + "_" + columnName);
    }

    public static Setting getColumnSortInstance(String tableName) {
      return getInstance("cs_" + tableName);
    }

    /**
     * Returns the live map view, which grows as getInstance registers new keys; getProfiles relies
     * on it to recognize stored keys.
     */
    public static Collection<Setting> values() {
      return settingMap.values();
    }
  }

  /**
   * The empty string means the default profile; setProfile lowercases names and maps "default" to
   * this empty prefix.
   */
  private static String profileName = "";
  /**
   * Both fields must precede the static block below, which uses them through setDefault,
   * setProfile and get.
   */
  private static Preferences preferences = Preferences.userNodeForPackage(LocalSettings.class);

  static {
    // Seeds the default profile (prefix "") with an HSQL access class and a Base64-encoded login;
    // setDefault keeps any value already stored.
    setDefault("", Setting.LOGIN_NAME, "admin");
    setDefault("", Setting.LOGIN_PASSWORD, Base64.encode("admin".getBytes()));
    setDefault("", Setting.BRIDGE_TYPE, "HSQL");
    setDefault("", Setting.ACCESS_CLASS, "syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory");
    setDefault("", Setting.getInstance("HSQL_db_filename"), "syrelor_db");
    // The "demo" profile gets remote JSON-RPC stream settings and a guest login instead.
    setDefault("demo", Setting.getInstance("XMLRPC_http_address"), "http://tracker.example/demo");
    setDefault("demo", Setting.getInstance("JSONRPC_json_http_address"), "http://tracker.example/jsonrpc");
    setDefault("demo", Setting.getInstance("JSONRPCStream_json_stream_host"), "tracker.example");
    setDefault("demo", Setting.getInstance("JSONRPCStream_json_stream_port"), "1333");
    setDefault("demo", Setting.ACCESS_CLASS, "syrelor.data.access.TrackerJSONRPCStreamDataAccessFactory");
    setDefault("demo", Setting.LOGIN_NAME, "guest");
    setDefault("demo", Setting.LOGIN_PASSWORD, Base64.encode("guest".getBytes()));
    setDefault("demo", Setting.WINDOW_FRAME, "true");

    // Remembers the current profile because each loop pass calls setProfile, which also seeds
    // defaults and normalizes the access class of every profile it visits.
    String profile = LocalSettings.getProfile();
    for (String eachProfile : LocalSettings.getProfiles()) {
      LocalSettings.setProfile(eachProfile);

      log.info("Check profile '" + eachProfile + "'.");
      // A profile without an access class is in the older format and gets migrated; get returns ""
      // when a value is absent, so the length test is what catches missing values.
      if ((LocalSettings.get(Setting.ACCESS_CLASS) == null)
          || (LocalSettings.get(Setting.ACCESS_CLASS).length() == 0)) {
        log.info("Migrate profile '" + eachProfile + "' to new profile format...");
        log.info("...existing profile values:");
        log.info("   dbAddress:       " + LocalSettings.get(Setting.getInstance("dbAddress")));
        log.info("   dbName:          " + LocalSettings.get(Setting.getInstance("dbName")));
        log.info("   dbPassword:      ********");
        log.info("   dbPort:          " + LocalSettings.get(Setting.getInstance("dbPort")));
        log.info("   dbUsername:      " + LocalSettings.get(Setting.getInstance("dbUsername")));
        log.info("   httpAddress:     " + LocalSettings.get(Setting.getInstance("httpAddress")));
        log.info("   jsonHttpAddress: " + LocalSettings.get(Setting.getInstance("jsonHttpAddress")));

        // Copies the older db and http keys to their prefixed names; a missing old key reads as
        // "", so the new key gets an empty string rather than staying absent.
        LocalSettings.put(Setting.getInstance("MySQL_db_address"), LocalSettings.get(Setting
          .getInstance("dbAddress")));
        LocalSettings.put(Setting.getInstance("MySQL_db_name"), LocalSettings.get(Setting
          .getInstance("dbName")));
        LocalSettings.put(Setting.getInstance("MySQL_db_password"), LocalSettings.get(Setting
          .getInstance("dbPassword")));
        LocalSettings
          .put(Setting.getInstance("MySQL_db_port"), LocalSettings.get(Setting.getInstance("dbPort")));
        LocalSettings.put(Setting.getInstance("MySQL_db_user"), LocalSettings.get(Setting
          .getInstance("dbUsername")));
        LocalSettings.put(Setting.getInstance("XMLRPC_http_address"), LocalSettings.get(Setting
          .getInstance("httpAddress")));
        LocalSettings.put(Setting.getInstance("JSONRPC_json_http_address"), LocalSettings
          .get(Setting.getInstance("jsonHttpAddress")));

        // Chooses the access class from the stored bridge type; initDefaults stores "" for it, so
        // an unset bridge type lands in the final else.
        if (LocalSettings.get(Setting.BRIDGE_TYPE).equals("MySQL")) {
          LocalSettings.put(Setting.ACCESS_CLASS,
            "syrelor.server.persistence.TrackerMySQLDatabaseFactory");
        } else if (LocalSettings.get(Setting.BRIDGE_TYPE).equals("XML-RPC")) {
          LocalSettings.put(Setting.ACCESS_CLASS,
            "syrelor.data.access.TrackerXMLRPCDataAccessFactory");
        } else if (LocalSettings.get(Setting.BRIDGE_TYPE).equals("JSON-RPC")) {
          LocalSettings.put(Setting.ACCESS_CLASS,
            "syrelor.access.jsonrpc.http.TrackerJSONRPCHttpDataAccessFactory");
        } else {
          LocalSettings.put(Setting.ACCESS_CLASS,
            "syrelor.data.access.TrackerMySQLDatabaseFactory");
        }
      }
    }
    // Restores the earlier profile; the access classes written in the loop are normalized to
    // current names here only for this profile, and for the others when setProfile next selects
    // them.
    LocalSettings.setProfile(profile);
  }

  // Copies a value stored under the bare key into the current profile's key if it has none yet.
  private static void checkDefault(Setting setting) {
    // Bare keys carry no profile prefix, e.g. "winX" as opposed to "_winX" for the default
    // profile; the copy never overwrites a value the profile already has.
    if (preferences.get(setting.key, null) != null) {
      if (preferences.get(profileKey(setting), null) == null) {
        preferences.put(profileKey(setting), preferences.get(setting.key, null));
      }
    }
  }

  /**
   * Writes back the existing value when present, otherwise sDefault, so repeated calls never
   * overwrite a stored value.
   */
  private static void setDefault(String profile, Setting setting, String sDefault) {
    preferences.put(profileKey(profile, setting), preferences.get(profileKey(profile, setting),
      sDefault));
  }

  /**
   * Derives profile names from stored keys: the lowercased text before the first underscore counts
   * only if the whole key equals that prefix + "_" + a registered setting key. For example
   * "demo_winX" yields "demo", while "_winX" yields "" and is reported as "default".
   */
  public static List<String> getProfiles() {
    Set<String> profiles = new TreeSet<String>();

    try {
      for (String key : preferences.keys()) {
        String[] split = key.split("_");
        if (split.length > 0) {
          String profile = split[0].toLowerCase();

          // Keys of settings not yet registered in this run, such as column keys for tables never
          // touched, are not recognized.
          for (Setting setting : Setting.values()) {
            if (key.equals(profileKey(profile, setting))) {
              if (!profiles.contains(profile)) {
                profiles.add(profile);
              }

              break;
            }
          }
        }
      }

      if (profiles.contains("")) {
        profiles.remove("");
        profiles.add("default");
      }

      // The current profile is always listed, even with nothing stored for it yet; the TreeSet
      // keeps the result sorted and free of duplicates.
      if (!profiles.contains(LocalSettings.getProfile())) {
        profiles.add(LocalSettings.getProfile());
      }
    } catch (BackingStoreException e) {
      // A failing preferences store surfaces as an unchecked exception rather than an empty list.
      throw new RuntimeException(e);
    }

    return new ArrayList<String>(profiles);
  }

  /**
   * Normalizes the name (null and "default" become "", others are lowercased), seeds defaults,
   * then fills first-run values only where the stored value reads as empty.
   */
  public static void setProfile(String profileName) {
    LocalSettings.profileName = (profileName == null) ? "" : profileName.toLowerCase();
    LocalSettings.profileName =
      LocalSettings.profileName.equals("default") ? "" : LocalSettings.profileName;
    LocalSettings.initDefaults(LocalSettings.profileName);

    if (LocalSettings.get(Setting.ORIGINAL_VERSION).equals("")) {
      LocalSettings.put(Setting.ORIGINAL_VERSION, Version.getFullVersion());
    }

    if (LocalSettings.get(Setting.ORIGINAL_DATE).equals("")) {
      // Timestamps use a 14-digit yyyyMMddHHmmss format.
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
      LocalSettings.put(Setting.ORIGINAL_DATE, dateFormat.format(new Date()));
    }

    if (LocalSettings.get(Setting.USAGE_COUNT).equals("")) {
      LocalSettings.putInt(Setting.USAGE_COUNT, 0);
    }

    if (LocalSettings.get(Setting.IDENTITY).equals("")) {
      // A per-profile identity: 16 bytes from java.util.Random, hashed with MD5 and
      // Base64-encoded.
      byte[] identity = new byte[16];
      new Random().nextBytes(identity);
      LocalSettings.put(Setting.IDENTITY, Base64.encode(MD5.digestBytes(identity)));
    }

    if (LocalSettings.get(Setting.LAST_CHECK_DATE).equals("")) {
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
      LocalSettings.put(Setting.LAST_CHECK_DATE, dateFormat.format(new Date()));
    }

    if (LocalSettings.get(Setting.LAST_DETECTED_BUILD).equals("")) {
      // Starts from a fixed build number when none is recorded.
      LocalSettings.putLong(Setting.LAST_DETECTED_BUILD, 20091102L);
    }

    // Rewrites the stored access class to a current fully qualified name by substring match, e.g.
    // "syrelor.server.persistence.TrackerMySQLDatabaseFactory" contains "TrackerMySQLDatabase" and
    // becomes "syrelor.persistence.mysql.TrackerMySQLDatabaseFactory"; names already current are
    // rewritten to themselves.
    if (LocalSettings.get(Setting.ACCESS_CLASS).contains("TrackerMySQLDatabase")) {
      LocalSettings.put(Setting.ACCESS_CLASS,
        "syrelor.persistence.mysql.TrackerMySQLDatabaseFactory");
    }

    if (LocalSettings.get(Setting.ACCESS_CLASS).contains("TrackerHSQLDatabase")) {
      LocalSettings.put(Setting.ACCESS_CLASS,
        "syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory");
    }

    if (LocalSettings.get(Setting.ACCESS_CLASS).contains("TrackerJSONRPCHttpDataAccessFactory")) {
      LocalSettings.put(Setting.ACCESS_CLASS,
        "syrelor.access.jsonrpc.http.TrackerJSONRPCHttpDataAccessFactory");
    }

    if (LocalSettings.get(Setting.ACCESS_CLASS).contains("TrackerJSONRPCStreamDataAccessFactory")) {
      LocalSettings.put(Setting.ACCESS_CLASS,
        "syrelor.access.jsonrpc.direct.TrackerJSONRPCStreamDataAccessFactory");
    }

    if (LocalSettings.get(Setting.ACCESS_CLASS).contains("TrackerXMLRPCDataAccessFactory")) {
      LocalSettings.put(Setting.ACCESS_CLASS,
        "syrelor.access.xmlrpc.http.TrackerXMLRPCDataAccessFactory");
    }
  }

  /**
   * Reports the empty prefix as "default", the inverse of the mapping in setProfile.
   */
  public static String getProfile() {
    return LocalSettings.profileName.equals("") ? "default" : LocalSettings.profileName;
  }

  /**
   * E.g. profile "demo" and key "winX" give "demo_winX"; the default profile gives "_winX".
   */
  private static String profileKey(String profile, Setting setting) {
    return profile + "_" + setting.key;
  }

  private static String profileKey(Setting setting) {
    return profileKey(LocalSettings.profileName, setting);
  }

  public static void remove(Setting setting) {
    preferences.remove(profileKey(setting));
  }

  /**
   * With "" as the default, the fallback to the default profile in get(Setting, String) never
   * applies, so a missing value reads as "".
   */
  public static String get(Setting setting) {
    return get(setting, "");
  }

  /**
   * Reads with a null default so a missing profile value falls back to the default profile's value
   * before iDefault; a stored non-numeric string makes Integer.parseInt throw
   * NumberFormatException.
   */
  public static int getInt(Setting setting, int iDefault) {
    int iResult = iDefault;
    String sValue = LocalSettings.get(setting, null);
    if (sValue != null) {
      iResult = Integer.parseInt(sValue);
    }
    return iResult;
  }

  public static long getLong(Setting setting, long lDefault) {
    long lResult = lDefault;
    String sValue = LocalSettings.get(setting, null);
    if (sValue != null) {
      lResult = Long.parseLong(sValue);
    }
    return lResult;
  }

  /**
   * Boolean.parseBoolean yields true only for "true" in any case, so any other stored text reads
   * as false rather than bDefault.
   */
  public static boolean getBoolean(Setting setting, boolean bDefault) {
    boolean bResult = bDefault;
    String sValue = LocalSettings.get(setting, null);
    if (sValue != null) {
      bResult = Boolean.parseBoolean(sValue);
    }
    return bResult;
  }

  /**
   * Yields -1 when neither the current profile nor the default profile has a value.
   */
  public static int getInt(Setting setting) {
    return getInt(setting, -1);
  }

  public static boolean getBoolean(Setting setting) {
    return getBoolean(setting, false);
  }

  public static String get(Setting setting, String sDefault) {
    // Tries the current profile's key first; only when that yields null, which needs sDefault to
    // be null, does it try the default profile's key, e.g. "demo_winX" then "_winX".
    String value = preferences.get(profileKey(setting), sDefault);

    if (value == null) {
      value = preferences.get(profileKey("", setting), sDefault);
    }

    return value;
  }

  /**
   * Reverses putPassword by Base64-decoding the stored text and converting the bytes with the
   * platform charset; returns null if decoding throws IOException.
   */
  public static char[] getPassword(Setting setting) {
    try {
      return new String(Base64.decode(LocalSettings.get(setting))).toCharArray();
    } catch (IOException e) {
      return null;
    }
  }

  public static void put(Setting setting, String sValue) {
    preferences.put(profileKey(setting), sValue);
  }

  public static void putInt(Setting setting, int iValue) {
    put(setting, Integer.toString(iValue));
  }

  public static void putLong(Setting setting, long lValue) {
    put(setting, Long.toString(lValue));
  }

  public static void putBoolean(Setting setting, boolean bValue) {
    put(setting, Boolean.toString(bValue));
  }

  public static void putPassword(Setting setting, char[] password) {
    // Converts with the platform default charset, matching getPassword on the way back.
    put(setting, Base64.encode(new String(password).getBytes()));
  }

  /**
   * A null or empty table name stores nothing, and getColumnVisibility then reports true.
   */
  public static void putColumnVisibility(String tableName, String columnName, boolean value) {
    if ((tableName == null) || (tableName.length() == 0)) {
      return;
    }

    putBoolean(Setting.getColumnVisiblityInstance(tableName, columnName), value);
  }

  public static boolean getColumnVisibility(String tableName, String columnName) {
    if ((tableName == null) || (tableName.length() == 0)) {
      return true;
    }

    // A column with no stored value counts as visible.
    return getBoolean(Setting.getColumnVisiblityInstance(tableName, columnName), true);
  }

  public static void putColumnSortOrder(String tableName, List<Integer> columnSortOrder) {
    if ((tableName == null) || (tableName.length() == 0)) {
      return;
    }

    // Joins the column indices with commas, e.g. [2, 0, 5] becomes "2,0,5"; an empty list stores
    // "".
    StringBuffer sb = new StringBuffer();

    for (Integer column : columnSortOrder) {
      if (sb.length() > 0) {
        sb.append(",");
      }

      sb.append(column.toString());
    }

    put(Setting.getColumnSortInstance(tableName), sb.toString());
  }

  public static List<Integer> getColumnSortOrder(String tableName) {
    List<Integer> sortOrder = new ArrayList<Integer>();

    if ((tableName == null) || (tableName.length() == 0)) {
      return sortOrder;
    }

    String sortString = get(Setting.getColumnSortInstance(tableName));

    // An unparsable entry ends the loop and the exception is swallowed, so the list keeps only the
    // entries before it: "" gives an empty list and "2,x,5" gives [2].
    try {
      String[] columns = sortString.split(",");
      for (String column : columns) {
        sortOrder.add(Integer.parseInt(column));
      }
    } catch (Exception e) {
    }

    return sortOrder;
  }

  /**
   * checkDefault acts on the current profile name, not on the argument; setProfile passes the same
   * value. Legacy bare values are copied first so they win over the fixed defaults set after them.
   */
  public static void initDefaults(String profile) {
    checkDefault(Setting.LOGIN_NAME);
    checkDefault(Setting.WINDOW_FRAME);
    checkDefault(Setting.WINDOW_X);
    checkDefault(Setting.WINDOW_Y);
    checkDefault(Setting.WINDOW_W);
    checkDefault(Setting.WINDOW_H);
    checkDefault(Setting.WINDOW_MAX);

    setDefault(profile, Setting.LOGIN_NAME, "");
    setDefault(profile, Setting.SHOW_TIPS, "true");
    setDefault(profile, Setting.BRIDGE_TYPE, "");
    setDefault(profile, Setting.WINDOW_FRAME, "true");
    setDefault(profile, Setting.WINDOW_MAX, "false");

    String[] commonColumns = { "PARENT_ISSUE_NUMBER", "RECORD_TYPE", "RECORD_CREATOR",
      "ISSUE_COMMENT_COUNT", "ISSUE_ATTACHMENTS", "RECORD_MODIFIED_DATE", "RECORD_CREATED_DATE" };
    String[] commonTables = { "UserTreeTable", "ReleaseTreeTable", "ReleaseTable",
      "ProjectTreeTable", "IterationTreeTable", "IterationTable", "IssueTreeTable",
      "ProjectIssueTreeTable", "IterationIssueTreeTable", "SubTaskIssueTable", "TopicIssueTable",
      "DefectIssueTable", "SummaryIssueTable", "IssueTable" };
    // Hides each of the 7 common columns in each of the 14 tables, 98 keys in all, unless the
    // profile already has a value.
    for (String tableName : commonTables) {
      for (String columnName : commonColumns) {
        setDefault(profile, Setting.getColumnVisiblityInstance(tableName, columnName), "false");
      }
    }

    // Further per-table hidden columns; each setDefault only fills a key the profile does not have
    // yet.
    setDefault(profile, Setting.getColumnVisiblityInstance("ProjectTreeTable", "PROJECT_DUE_DATE"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("IterationTreeTable", "ISSUE_ITERATION"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("IssueTreeTable", "ITERATION_RELEASE"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("ProjectIssueTreeTable",
      "ITERATION_RELEASE"), "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("IterationIssueTreeTable",
      "ITERATION_RELEASE"), "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("SubTaskIssueTable", "ITERATION_RELEASE"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("TopicIssueTable", "ITERATION_RELEASE"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("DefectIssueTable", "ITERATION_RELEASE"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("SummaryIssueTable",
      "ITERATION_RELEASE"), "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("SummaryIssueTable", "ISSUE_ITERATION"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("SummaryIssueTable", "ISSUE_IMPORTANCE"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("SummaryIssueTable", "ISSUE_URGENCY"),
      "false");
    setDefault(profile, Setting.getColumnVisiblityInstance("SummaryIssueTable",
      "RECORD_MODIFIED_DATE"), "true");
    setDefault(profile, Setting.getColumnVisiblityInstance("IssueTable", "ITERATION_RELEASE"),
      "false");
  }
}
