/*
 * Implements a JDBC driver for Microsoft Teams. It recognizes connection URLs, merges the caller's
 * Properties with the settings in the URL's source text into one table, and hands that table to
 * ConnectionManager to build an MSTeamsConnection. acceptsURL decides which URL forms are handled,
 * and connect and getPropertyInfo repeat the same prefix checks to strip the prefix and find the
 * source text. Wrapper prefixes from ProductRegistry select their own PropertyDefinitions, while
 * plain URLs fall back to the definitions registered under "jdbc" plus a fixed list of known
 * names. getPropertyInfo answers either from those definitions or from a long hard-coded list,
 * taking values from the URL first, then the caller's properties, then defaults.
 */
package ObroVia;

import cdata.jdbc.msteams.MSTeamsConnection;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The class has no instance fields, so every call builds its own tables. The only state shared
 * between calls is the static prefix array and defaultRuntimeKey.
 */
public class MSTeamsDriver extends BaseDriver implements Driver {

  /**
   * Shared with ProductRegistry. Every loop below starts at index 1, so entry 0 is never tried as
   * a wrapper prefix. Each later entry X allows URLs of the form X:jdbc:msteams:... and the long
   * form placed after X:.
   */
  static private final String[] urlPrefixes = ProductRegistry.urlPrefixes;
  /**
   * Fallback runtime key. connect applies it only when the merged properties have no rtk entry or
   * an empty one. It is public, static and mutable, so a value set here affects every later
   * connect call on every instance loaded by the same class loader.
   */
  public static String defaultRuntimeKey;

  /**
   * Does no setup of its own; prefix lists, settings and property definitions are all read at call
   * time.
   */
  public MSTeamsDriver() throws SQLException {
  }

  /**
   * Matching ignores case because the URL is lower-cased first. Example:
   * "JDBC:MSTeams:AzureTenant=t" becomes "jdbc:msteams:azuretenant=t" and is accepted unless the
   * prefix-only setting read through ConfigUtils is true.
   */
  @Override
  public boolean acceptsURL(String url) throws SQLException {
    // Read on every call, so a change to the setting applies without reloading the driver.
    // Boolean.parseBoolean treats any text other than "true", in any case, as false, so the
    // default "false" leaves both prefixes accepted.
    boolean useCDataPrefixOnly = Boolean.parseBoolean(ConfigUtils.getSetting("cdata.jdbc.useCDataPrefixOnly", "false"));
    // Null and empty URLs are rejected before toLowerCase, which would otherwise throw on a null
    // URL.
    if (url == null || url.isEmpty()) {
      return false;
    }
    String urlLower = url.toLowerCase();
    // The long prefix is always accepted. The short jdbc:msteams: form is accepted only while the
    // prefix-only setting is off.
    if (urlLower.startsWith("jdbc:cdata:msteams:") || (!useCDataPrefixOnly && urlLower.startsWith("jdbc:msteams:"))) {
      return true;
    }
    // Wrapper forms accept both the long and the short inner prefix whatever the prefix-only
    // setting says. Only the URL is lower-cased, not the entry, so an entry X matches only if it
    // is itself lower-case. Example: entry "x" accepts "X:JDBC:MSTEAMS:..." because it becomes
    // "x:jdbc:msteams:...".
    for (int x = 1; x < urlPrefixes.length; x++) {
      if (urlLower.startsWith(urlPrefixes[x] + ":" + "jdbc:cdata:msteams:") || urlLower.startsWith(urlPrefixes[x] + ":" + "jdbc:msteams:")) {
        return true;
      }
    }
    // A false result tells the caller that this driver does not handle the URL; connect relies on
    // the same test to return null.
    return false;
  }

  /**
   * Returns null for URLs that acceptsURL rejects, as java.sql.Driver requires, so the caller can
   * try another driver. Otherwise it builds the set of valid names, strips the URL prefix to get
   * the source, and merges caller properties and parsed source properties into props. It then
   * passes props to ConnectionManager.loadConfig and builds the connection from the resulting
   * config.
   */
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    
    // Raw set of lower-case property names, consulted only while validation stays on, through
    // registerProperty below. Every entry is written without spaces or underscores so that it
    // compares equal to keys after the normalization applied below.
    HashSet validPropsList = new HashSet();
    validPropsList.add("authscheme");
    validPropsList.add("autocache");
    validPropsList.add("azureenvironment");
    validPropsList.add("azuretenant");
    validPropsList.add("batchsize");
    validPropsList.add("browsableschemas");
    validPropsList.add("cacheconnection");
    validPropsList.add("cachedriver");
    validPropsList.add("cachelocation");
    validPropsList.add("cachemetadata");
    validPropsList.add("cachetolerance");
    validPropsList.add("callbackurl");
    validPropsList.add("connectionlifetime");
    validPropsList.add("connectonopen");
    validPropsList.add("defaultgroups");
    validPropsList.add("defaultuser");
    validPropsList.add("firewallautodetect");
    validPropsList.add("firewallpassword");
    validPropsList.add("firewallport");
    validPropsList.add("firewallserver");
    validPropsList.add("firewalltype");
    validPropsList.add("firewalluser");
    validPropsList.add("groupid");
    validPropsList.add("includeallgroups");
    validPropsList.add("initiateoauth");
    validPropsList.add("location");
    validPropsList.add("logfile");
    validPropsList.add("logmodules");
    validPropsList.add("maxlogfilecount");
    validPropsList.add("maxlogfilesize");
    validPropsList.add("maxrows");
    validPropsList.add("msappactsasuserid");
    validPropsList.add("oauthaccesstoken");
    validPropsList.add("oauthclientid");
    validPropsList.add("oauthclientsecret");
    validPropsList.add("oauthexpiresin");
    validPropsList.add("oauthjwtcert");
    validPropsList.add("oauthjwtcertpassword");
    validPropsList.add("oauthjwtcertsubject");
    validPropsList.add("oauthjwtcerttype");
    validPropsList.add("oauthrefreshtoken");
    validPropsList.add("oauthsettingslocation");
    validPropsList.add("oauthtokentimestamp");
    validPropsList.add("oauthverifier");
    validPropsList.add("offline");
    validPropsList.add("other");
    validPropsList.add("pagesize");
    validPropsList.add("poolidletimeout");
    validPropsList.add("poolmaxsize");
    validPropsList.add("poolminsize");
    validPropsList.add("poolwaittime");
    validPropsList.add("proxyauthscheme");
    validPropsList.add("proxyautodetect");
    validPropsList.add("proxyexceptions");
    validPropsList.add("proxypassword");
    validPropsList.add("proxyport");
    validPropsList.add("proxyserver");
    validPropsList.add("proxyssltype");
    validPropsList.add("proxyuser");
    validPropsList.add("pseudocolumns");
    validPropsList.add("readonly");
    validPropsList.add("rtk");
    validPropsList.add("scope");
    validPropsList.add("sslservercert");
    validPropsList.add("tables");
    validPropsList.add("timeout");
    validPropsList.add("useconnectionpooling");
    validPropsList.add("userdefinedviews");
    validPropsList.add("userid");
    validPropsList.add("verbosity");
    validPropsList.add("views");
    // The extra known names join the valid set so they pass validation. The same list is used
    // again after the definitions loop, to copy any of these names the caller supplied.
    ArrayList<String> knownPropertyNames = getKnownPropertyNames();
    for (String x : knownPropertyNames) {
      validPropsList.add(x);
    }
    // Stays null for plain URLs and is set only when a wrapper prefix matches. A wrapper match
    // also changes how the caller's properties are copied below.
    PropertyDefinitions productDefinitions = null;

    // Starts empty, so a URL that is only a bare prefix yields an empty source.
    String source = "";
    boolean isConfigConnection = false;
    // The config form starts with the plain long prefix, so it must be tested first; in the other
    // order, config: would stay at the front of the source text. isConfigConnection later adds
    // driverconfigonly=true.
    if (url.toLowerCase().startsWith("jdbc:cdata:msteams:config:")) {
      source = url.substring("jdbc:cdata:msteams:config:".length());
      isConfigConnection = true;
    } else if (url.toLowerCase().startsWith("jdbc:cdata:msteams:") && url.length() > "jdbc:cdata:msteams:".length()) {
      source = url.substring("jdbc:cdata:msteams:".length());
    } else if (url.toLowerCase().startsWith("jdbc:msteams:") && url.length() > "jdbc:msteams:".length()) {
      source = url.substring("jdbc:msteams:".length());
    } else {
      String urlLower = url.toLowerCase();
      // Reached only for wrapper forms. Example: with entry x, "x:jdbc:msteams:AzureTenant=t"
      // gives source "AzureTenant=t", and productDefinitions becomes whatever ProductRegistry has
      // registered for x.
      for (int x = 1; x < urlPrefixes.length; x++) {
        String prefix = urlPrefixes[x] + ":" + "jdbc:msteams:";
        String fabricPrefix = urlPrefixes[x] + ":" + "jdbc:cdata:msteams:";
        if (urlLower.startsWith(prefix)) {
          source = url.substring(prefix.length());
          productDefinitions = ProductRegistry.findDefinitions(urlPrefixes[x]);
          break;
        } else if (urlLower.startsWith(fabricPrefix)) {
          source = url.substring(fabricPrefix.length());
          productDefinitions = ProductRegistry.findDefinitions(urlPrefixes[x]);
          break;
        }
      }
    }

    // Validation is on by default. A source that begins exactly with novalidation:, compared with
    // case, turns it off and the marker is removed. Example: source "novalidation:AzureTenant=t"
    // becomes "AzureTenant=t" with validate false.
    boolean validate = true;
    if (source.startsWith("novalidation:")) {
      validate = false;
      source = source.substring("novalidation:".length());
    }

    // origInfo keeps the caller's properties under normalized keys and is later given to the
    // wrapped connection. props is the merged set passed to loadConfig. persistedOauthProps
    // collects every normalized key from both the caller and the URL, including _persist_ keys.
    Properties origInfo = new Properties();
    Hashtable props = new Hashtable();
    Hashtable persistedOauthProps = new Hashtable();

    // The caller's properties are read only when ConnectionManager has no config for the raw
    // source text; this lookup runs before readSource. When a config exists, info is ignored,
    // origInfo stays empty and props holds only what the URL source supplies.
    if (ConnectionManager.getInstance().findConfig(source) == null) {
      // info must be non-null on this path because keySet is called on it directly, outside the
      // try block.
      Iterator ksi = info.keySet().iterator();
      while (ksi.hasNext()) {
        // Keys are cast to String, so a Properties object holding a non-String key raises
        // ClassCastException here, before the try block that converts exceptions.
        String key = (String) ksi.next();
        // Normalization examples: "Azure Tenant" becomes "azuretenant" and "OAuth_Client_Id"
        // becomes "oauthclientid". A key that starts with _persist_ after lower-casing keeps its
        // underscores and skips validation.
        String normalizedKey = key.replace(" ", "").toLowerCase();
        if (!normalizedKey.startsWith("_persist_")) {
          normalizedKey = normalizedKey.replace("_", "");
          if (validate) {
            // The key is already lower-case, so the second toLowerCase leaves it unchanged.
            // registerProperty receives the valid-name set together with the key to check it
            // against.
            registerProperty(validPropsList, normalizedKey.toLowerCase());
          }
        }
        // Values keep their original type, so an InputStream supplied by the caller reaches
        // origInfo as an object rather than as text.
        origInfo.put(normalizedKey, info.get(key));
        persistedOauthProps.put(normalizedKey, info.get(key));
        // With wrapper definitions, every caller property is copied into props here, not only the
        // defined ones. For plain URLs, only names later reached by copyProperty end up in props.
        if (productDefinitions != null) {
          putObjectProperty(props, normalizedKey, origInfo.get(normalizedKey));
        }
      }

      // Wrapper definitions keep their disabled entries, while the fallback jdbc definitions skip
      // them.
      boolean showDisableProperties = true;
      if (productDefinitions == null) {
        productDefinitions = ProductRegistry.findDefinitions("jdbc");
        showDisableProperties = false;
      }
      // This SQLException is thrown before the try block, so it reaches the caller as is rather
      // than through JdbcUtils.toSqlException.
      if (productDefinitions == null) {
        throw new SQLException("No property definitions found for product: " + "jdbc");
      }

      // Each hasNext call moves to the next definition, whose columns getField then reads: field 0
      // is the property name and field 3 its default. copyProperty looks the name up lower-cased
      // in origInfo and uses the default only when the caller gave no value.
      while (productDefinitions.hasNext()) {
        boolean isDisabled = !productDefinitions.isEnabled();
        if (isDisabled && !showDisableProperties) {
          continue;
        }
        copyProperty(props, productDefinitions.getField(0), origInfo, productDefinitions.getField(0).toLowerCase(), productDefinitions.getField(3));
      }
      // Known names carry no default, so only the ones the caller actually set reach props.
      for (String prop : knownPropertyNames) {
        copyProperty(props, prop, origInfo, prop.toLowerCase(), null);
      }
    }
    ConnectionConfig config;
    // Everything from reading the source to wrapping the connection runs inside this try block,
    // and any exception raised there is turned into an SQLException by JdbcUtils.toSqlException.
    try {
      // The text returned by readSource, not the raw URL remainder, is what PropertyParser parses
      // and what loadConfig later receives.
      source = JdbcUtils.readSource(source);
      Hashtable parseProps = PropertyParser.parse(source);
      Enumeration e = parseProps.keys();
      while (e.hasMoreElements()) {
        String nextElem = (String) e.nextElement();
        // Values are trimmed, but keys only lose spaces. If the parser returned key "Azure Tenant
        // " with value " t ", the entry stored is azuretenant=t.
        String value = ((String) parseProps.get(nextElem)).trim();
        String normalizedKey = nextElem.replace(" ", "").toLowerCase();
        if (!normalizedKey.startsWith("_persist_")) {
          normalizedKey = normalizedKey.replace("_", "");
          if (validate) {
            registerProperty(validPropsList, normalizedKey.toLowerCase());
          }
        }
        // URL values are put after the caller's, so the URL wins for the same normalized key.
        // Example: info has AzureTenant=a and the URL has AzureTenant=b; props ends with
        // azuretenant=b.
        props.put(normalizedKey, value);
        persistedOauthProps.put(normalizedKey, value);
      }

      // The runtime-key fallback runs after both sources are merged, so a non-empty rtk from info
      // or from the URL always takes precedence over defaultRuntimeKey.
      if (defaultRuntimeKey != null && (props.get("rtk") == null || props.get("rtk").toString().isEmpty())) {
        props.put("rtk", defaultRuntimeKey);
      }

      // Config URLs are flagged after merging, so any driverconfigonly value from the caller or
      // the URL is overwritten with true.
      if (isConfigConnection) {
        props.put("driverconfigonly".toLowerCase(), "true");
      }

      // loadConfig receives the merged props and the separate persisted table. Its result is cast
      // to ConnectionConfig, so a result of any other type surfaces as a ClassCastException, which
      // the catch below converts.
      config = (ConnectionConfig) ConnectionManager.getInstance().loadConfig("JDBC Driver", source, props, persistedOauthProps);
      MSTeamsConnection conn = new MSTeamsConnection(config);
      // The connection is wrapped, and the wrapper is initialised with this driver and the
      // normalized caller properties and then given the original URL. The method returns the
      // unwrapped MSTeamsConnection.
      DriverConnection dv = (DriverConnection) JdbcUtils.wrapConnection(conn);
      dv.init(this, origInfo);
      dv.setUrl(url);
      return conn;
    } catch (Exception e) {
      throw JdbcUtils.toSqlException(e);
    }
  }

  /**
   * Builds a new list on each call, so callers may add to it freely. These names are accepted and
   * copied without defaults, in addition to the names listed in connect and in the definitions.
   * Every literal is already lower-case with no spaces, so toLowerCase leaves it unchanged;
   * serialization.format keeps its dot because only spaces and underscores are stripped from keys.
   */
  private static ArrayList<String> getKnownPropertyNames() {
    ArrayList<String> availableProperties = new ArrayList<String>();
    availableProperties.add("allownormalizebitasbool".toLowerCase());
    availableProperties.add("allowreadonlycolumnsinupdate".toLowerCase());
    availableProperties.add("appendzerosuffixtodecimal".toLowerCase());
    availableProperties.add("booleanasbit".toLowerCase());
    availableProperties.add("booleancolumnsize".toLowerCase());
    availableProperties.add("cachecommandtimeout".toLowerCase());
    availableProperties.add("cachedbhaspoolingenabled".toLowerCase());
    availableProperties.add("cacheoptions".toLowerCase());
    availableProperties.add("cacheschema".toLowerCase());
    availableProperties.add("cachestatusconnection".toLowerCase());
    availableProperties.add("cachestatusprovider".toLowerCase());
    availableProperties.add("cachetransactionsize".toLowerCase());
    availableProperties.add("charset".toLowerCase());
    availableProperties.add("checkpromptmode".toLowerCase());
    availableProperties.add("class".toLowerCase());
    availableProperties.add("clientculture".toLowerCase());
    availableProperties.add("connecttimeout".toLowerCase());
    availableProperties.add("contentbidiformatstr".toLowerCase());
    availableProperties.add("convertdatetimetogmt".toLowerCase());
    availableProperties.add("culture".toLowerCase());
    availableProperties.add("customizeddefaultcatalogname".toLowerCase());
    availableProperties.add("customizeddefaultschemaname".toLowerCase());
    availableProperties.add("customizedlog".toLowerCase());
    availableProperties.add("database".toLowerCase());
    availableProperties.add("datestringformat".toLowerCase());
    availableProperties.add("datetimestringformat".toLowerCase());
    availableProperties.add("dbtable".toLowerCase());
    availableProperties.add("decimalroundingmode".toLowerCase());
    availableProperties.add("defaultbinarysize".toLowerCase());
    availableProperties.add("defaultcolumnsize".toLowerCase());
    availableProperties.add("defaultdecimalprecision".toLowerCase());
    availableProperties.add("defaultdecimalscale".toLowerCase());
    availableProperties.add("defaultlongvarcharcolumnsize".toLowerCase());
    availableProperties.add("defaulttimestampscale".toLowerCase());
    availableProperties.add("disabletelemetry".toLowerCase());
    availableProperties.add("driver".toLowerCase());
    // Listed so that a driverconfigonly value from the caller passes validation; connect still
    // sets it to true itself for config URLs.
    availableProperties.add("driverconfigonly".toLowerCase());
    availableProperties.add("emptydatevalue".toLowerCase());
    availableProperties.add("enabledscripttypes".toLowerCase());
    availableProperties.add("enableexecspschemaonlyquery".toLowerCase());
    availableProperties.add("enableloosecriteriaevaluation".toLowerCase());
    availableProperties.add("enablemultipesyncs".toLowerCase());
    availableProperties.add("enablepowerbicriteriamodifier".toLowerCase());
    availableProperties.add("encalgo".toLowerCase());
    availableProperties.add("enciv".toLowerCase());
    availableProperties.add("enckey".toLowerCase());
    availableProperties.add("enckeylen".toLowerCase());
    availableProperties.add("excludeembeddedschemas".toLowerCase());
    availableProperties.add("executestoredprocforschema".toLowerCase());
    availableProperties.add("fetchsize".toLowerCase());
    availableProperties.add("hideconnectionstringinlog".toLowerCase());
    availableProperties.add("hidecustomerdatainexceptions".toLowerCase());
    availableProperties.add("hideproperties".toLowerCase());
    availableProperties.add("httpversion".toLowerCase());
    availableProperties.add("identifierquotestring".toLowerCase());
    availableProperties.add("ignoretypeerrors".toLowerCase());
    availableProperties.add("ignoretypes".toLowerCase());
    availableProperties.add("includespresultcolumns".toLowerCase());
    availableProperties.add("includesynonyms".toLowerCase());
    availableProperties.add("invariantdecimalstring".toLowerCase());
    availableProperties.add("jar".toLowerCase());
    availableProperties.add("javatruststorepassword".toLowerCase());
    availableProperties.add("javatruststorepath".toLowerCase());
    availableProperties.add("javatruststoreprovider".toLowerCase());
    availableProperties.add("javatruststoretype".toLowerCase());
    availableProperties.add("jdbcdriverclassname".toLowerCase());
    availableProperties.add("jdbcurl".toLowerCase());
    availableProperties.add("logprefix".toLowerCase());
    availableProperties.add("maxbinarysize".toLowerCase());
    availableProperties.add("maxkeycolumnsize".toLowerCase());
    availableProperties.add("maxprecision".toLowerCase());
    availableProperties.add("maxthreads".toLowerCase());
    availableProperties.add("metadatabidiformatstr".toLowerCase());
    availableProperties.add("metadatasources".toLowerCase());
    availableProperties.add("minimumdatetime".toLowerCase());
    availableProperties.add("oauthencryptkey".toLowerCase());
    availableProperties.add("oauthgranttype".toLowerCase());
    availableProperties.add("oauthrefreshcontext".toLowerCase());
    availableProperties.add("odadriverclass".toLowerCase());
    availableProperties.add("odajndiname".toLowerCase());
    availableProperties.add("odapassword".toLowerCase());
    availableProperties.add("odapropertyconfigid".toLowerCase());
    availableProperties.add("odaurl".toLowerCase());
    availableProperties.add("odauser".toLowerCase());
    availableProperties.add("oemkey".toLowerCase());
    // Listed so that values passed under these names through info pass validation and are copied
    // into props by copyProperty.
    availableProperties.add("password".toLowerCase());
    availableProperties.add("platformsslvalidatormode".toLowerCase());
    availableProperties.add("pli".toLowerCase());
    availableProperties.add("preferreddateformats".toLowerCase());
    availableProperties.add("preferredtimeformats".toLowerCase());
    availableProperties.add("preloaddatalocation".toLowerCase());
    availableProperties.add("prompt".toLowerCase());
    availableProperties.add("providerpermissions".toLowerCase());
    availableProperties.add("pwd".toLowerCase());
    availableProperties.add("query".toLowerCase());
    availableProperties.add("querycache".toLowerCase());
    availableProperties.add("queryenginemode".toLowerCase());
    availableProperties.add("refreshmetadataonschemadiscovery".toLowerCase());
    availableProperties.add("remarksreporting".toLowerCase());
    availableProperties.add("replaceinvaliddateswithnull".toLowerCase());
    availableProperties.add("replaceinvalidvalueswithnull".toLowerCase());
    availableProperties.add("replicateignoredeletederrors".toLowerCase());
    availableProperties.add("replicateinterval".toLowerCase());
    availableProperties.add("replicatestartdate".toLowerCase());
    availableProperties.add("reportmetadataexceptions".toLowerCase());
    availableProperties.add("returncatalog".toLowerCase());
    availableProperties.add("returnschema".toLowerCase());
    availableProperties.add("returnviewsastables".toLowerCase());
    availableProperties.add("rowsetbuffer".toLowerCase());
    availableProperties.add("schemacacheduration".toLowerCase());
    availableProperties.add("selectmethod".toLowerCase());
    availableProperties.add("serialization.format".toLowerCase());
    availableProperties.add("setbigstringtryclob".toLowerCase());
    availableProperties.add("sqldbmsname".toLowerCase());
    availableProperties.add("sslcert".toLowerCase());
    availableProperties.add("supportaccesslinkedmode".toLowerCase());
    availableProperties.add("supportenhancedsql".toLowerCase());
    availableProperties.add("supportnativedatatype".toLowerCase());
    availableProperties.add("supportscatalogsintabledefinitions".toLowerCase());
    availableProperties.add("supportsschemasintabledefinitions".toLowerCase());
    availableProperties.add("testpooledconnection".toLowerCase());
    availableProperties.add("throwskeynotfound".toLowerCase());
    availableProperties.add("timestringformat".toLowerCase());
    availableProperties.add("tokenstorecontext".toLowerCase());
    availableProperties.add("transactionasbatch".toLowerCase());
    availableProperties.add("uid".toLowerCase());
    availableProperties.add("url".toLowerCase());
    availableProperties.add("usecacheinaccesslinkedmode".toLowerCase());
    availableProperties.add("usecolumnlabelascolumnname".toLowerCase());
    availableProperties.add("useinternalsecurityapi".toLowerCase());
    availableProperties.add("useplatformsslvalidator".toLowerCase());
    availableProperties.add("user".toLowerCase());
    availableProperties.add("useragent".toLowerCase());
    availableProperties.add("username".toLowerCase());
    availableProperties.add("userviewsschemaname".toLowerCase());
    availableProperties.add("validatestoredprocedureparameters".toLowerCase());
    availableProperties.add("webservertimeout".toLowerCase());
    return availableProperties;
  }

  /**
   * Fixed value; getMajorVersion and getMinorVersion return the same pair on every call.
   */
  @Override
  public int getMajorVersion() {
    return 26;
  }

  /**
   * Fixed minor number paired with the major number above.
   */
  @Override
  public int getMinorVersion() {
    return 0;
  }

  /**
   * Wrapper URLs are answered entirely from the registry's definitions. Other URLs get one entry
   * per hard-coded block below, in the order written, with the value taken from the URL source
   * first, then from info, then from the block's default. Properties supplied through the URL that
   * have no block here are left out of the result.
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    // A null info is treated as empty, so every block below falls back to its default unless the
    // URL supplies a value.
    if (info == null) {
      info = new Properties();
    }
    // The blocks below read info under lower-case names, so the caller's names are lower-cased.
    Properties lowered = new Properties();
    // stringPropertyNames lists only entries whose key and value are both Strings, so object
    // values such as an InputStream are left out of the copy. Defaults chained into info are
    // included.
    for (String key : info.stringPropertyNames()) {
      lowered.setProperty(key.replace(" ", "").toLowerCase(), info.getProperty(key));
    }
    info = lowered;

    String source = "";
    // Unlike connect, nothing here handles config: or novalidation:, so those markers stay in the
    // source handed to the parser.
    if (url.toLowerCase().startsWith("jdbc:cdata:msteams:") && url.length() > "jdbc:cdata:msteams:".length()) {
      source = url.substring("jdbc:cdata:msteams:".length());
    } else if (url.toLowerCase().startsWith("jdbc:msteams:") && url.length() > "jdbc:msteams:".length()) {
      source = url.substring("jdbc:msteams:".length());
    } else {
      String urlLower = url.toLowerCase();
      // Wrapper URLs return at once; on that path neither info nor the URL's own settings are
      // consulted.
      for (int x = 1; x < urlPrefixes.length; x++) {
        if (urlLower.startsWith(urlPrefixes[x] + ":" + "jdbc:msteams:") || urlLower.startsWith(urlPrefixes[x] + ":" + "jdbc:cdata:msteams:")) {
          return buildPropertyInfo(ProductRegistry.findDefinitions(urlPrefixes[x]));
        }
      }
    }

    // Starts empty, so without a parsed source every block below uses info or its default.
    Hashtable items = new Hashtable();
    // The URL source is parsed only for URLs that begin with one of the two plain prefixes. Read
    // and parse failures become SQLExceptions.
    if (url != null && (url.startsWith("jdbc:msteams:") || url.startsWith("jdbc:cdata:msteams:"))) {
      try {
        items = PropertyParser.parse(JdbcUtils.readSource(source));
      } catch (Exception e) {
        throw JdbcUtils.toSqlException(e);
      }
    }
    Hashtable ht = new Hashtable();
    Enumeration ke = items.keys();
    while (ke.hasMoreElements()) {
      String nextElem = (String) ke.nextElement();
      // The value is trimmed. The PropertyInfo keeps the key as written, while the table key is
      // normalized for lookup.
      String value = ((String) items.get(nextElem)).trim();
      // Spaces are removed from keys and they are lower-cased, as the blocks below look them up. The value is stored as a PropertyInfo with
      // no description yet, and the blocks below fill that in when the name matches.
      ht.put(nextElem.replace(" ", "").toLowerCase(), new PropertyInfo(nextElem, value, false, null, null));
    }
    // Working variables shared by every block. Each block reassigns all of them before use, so
    // nothing carries over from one property to the next.
    List dpiList = new ArrayList();
    String name = "";
    String value = "";
    String description = "";
    String[] choices = null;
    boolean required = false;
    PropertyInfo pi;

    // Every block follows one pattern. If the URL named the property, its parsed entry is reused:
    // it keeps the URL value and takes the canonical name, description, required flag and choices
    // from here. Otherwise a new entry takes the value from info, or the default when info lacks
    // it. Here the default is AzureAD and four choices are offered.
    name = "AuthScheme";
    value = info.getProperty("authscheme", "AzureAD").toString();
    description = "Specifies the type of authentication to use when connecting to Microsoft Teams. If this property is left blank, the default authentication is used.";
    choices = "AzureAD,AzureMSI,AzureServicePrincipal,AzureServicePrincipalCert".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      // The entry parsed from the URL is updated in place, so its value stays the URL's even when
      // info holds another. Example: AuthScheme=AzureMSI in the URL and authscheme=AzureAD in info
      // report AzureMSI.
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      // A choice string without commas splits into one element, so any one-item list is reported
      // as null choices, including the empty string used for free-text properties. The four names
      // here give a four-element array.
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Free-text property: "".split(",") yields one empty element, so choices end up null, and the
    // value defaults to empty text.
    name = "MsAppActsAsUserId";
    value = info.getProperty("msappactsasuserid", "").toString();
    description = "Specifies the Microsoft Entra ID (GUID) of the user the application should impersonate when authenticating with a service principal.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Marked required, which only sets the flag reported to tools; nothing in this method checks
    // that a value is present.
    name = "AzureTenant";
    value = info.getProperty("azuretenant", "").toString();
    description = "Identifies the Microsoft Teams tenant being used to access data. Accepts either the tenant's domain name (for example, contoso.onmicrosoft.com ) or its directory (tenant) ID.";
    choices = "".split(",");
    required = true;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Defaults to GLOBAL, with four environments listed as choices.
    name = "AzureEnvironment";
    value = info.getProperty("azureenvironment", "GLOBAL").toString();
    description = "Specifies the Azure network environment to which you will connect. Must be the same network to which your Azure account was added.";
    choices = "GLOBAL,CHINA,USGOVT,USGOVTDOD".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Defaults to OFF; the three choices are passed through exactly as written, in upper case.
    name = "InitiateOAuth";
    value = info.getProperty("initiateoauth", "OFF").toString();
    description = "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.";
    choices = "OFF,REFRESH,GETANDREFRESH".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Required flag set as for AzureTenant; OAuthClientSecret and OAuthAccessToken below are
    // flagged the same way.
    name = "OAuthClientId";
    value = info.getProperty("oauthclientid", "").toString();
    description = "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.";
    choices = "".split(",");
    required = true;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "OAuthClientSecret";
    value = info.getProperty("oauthclientsecret", "").toString();
    description = "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).";
    choices = "".split(",");
    required = true;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "OAuthAccessToken";
    value = info.getProperty("oauthaccesstoken", "").toString();
    description = "Specifies the OAuth access token used to authenticate requests to the data source. This token is issued by the authorization server after a successful OAuth exchange.";
    choices = "".split(",");
    required = true;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // The default path keeps the %APPDATA% placeholder as literal text; this method does not
    // expand it.
    name = "OAuthSettingsLocation";
    value = info.getProperty("oauthsettingslocation", "%APPDATA%\\CData\\MSTeams Data Provider\\OAuthSettings.txt").toString();
    description = "Specifies the location of the settings file where OAuth values are saved.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "CallbackURL";
    value = info.getProperty("callbackurl", "").toString();
    description = "Identifies the URL users return to after authenticating to Microsoft Teams via OAuth (Custom OAuth applications only).";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "Scope";
    value = info.getProperty("scope", "").toString();
    description = "Specifies the scope of the authenticating user's access to the application, to ensure they get appropriate access to data.  If a custom OAuth application is needed, this is generally specified at the time the application is created.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Free-text entry, defaulting to empty text like the other token-related blocks that follow.
    name = "OAuthVerifier";
    value = info.getProperty("oauthverifier", "").toString();
    description = "Specifies a verifier code returned from the OAuthAuthorizationURL . Used when authenticating to OAuth on a headless server, where a browser can't be launched. Requires both OAuthSettingsLocation and OAuthVerifier to be set.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "OAuthRefreshToken";
    value = info.getProperty("oauthrefreshtoken", "").toString();
    description = "Specifies the OAuth refresh token used to request a new access token after the original has expired.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "OAuthExpiresIn";
    value = info.getProperty("oauthexpiresin", "").toString();
    description = "Specifies the duration in seconds, of an OAuth Access Token's lifetime. The token can be reissued to keep access alive as long as the user keeps working.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "OAuthTokenTimestamp";
    value = info.getProperty("oauthtokentimestamp", "").toString();
    description = "Displays a Unix epoch timestamp in milliseconds that shows how long ago the current access token was created.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "OAuthJWTCert";
    value = info.getProperty("oauthjwtcert", "").toString();
    description = "Supplies the name of the client certificate's JWT Certificate store.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // The longest choice list here: the comma-separated key store types split into eighteen
    // entries, with USER as the default.
    name = "OAuthJWTCertType";
    value = info.getProperty("oauthjwtcerttype", "USER").toString();
    description = "Identifies the type of key store containing the JWT Certificate.";
    choices = "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB,BCFKSFILE,BCFKSBLOB".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "OAuthJWTCertPassword";
    value = info.getProperty("oauthjwtcertpassword", "").toString();
    description = "Provides the password for the OAuth JWT certificate used to access a password-protected certificate store. If the certificate store does not require a password, leave this property blank.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // The default is the single character *, reported as text with null choices.
    name = "OAuthJWTCertSubject";
    value = info.getProperty("oauthjwtcertsubject", "*").toString();
    description = "Identifies the subject of the OAuth JWT certificate used to locate a matching certificate in the store. Supports partial matches and the wildcard '*' to select the first certificate.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "SSLServerCert";
    value = info.getProperty("sslservercert", "").toString();
    description = "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "FirewallAutoDetect";
    value = info.getProperty("firewallautodetect", "False").toString();
    description = "TBD.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Four tunnel protocols with NONE as the default. The firewall blocks after it hold free-text
    // values.
    name = "FirewallType";
    value = info.getProperty("firewalltype", "NONE").toString();
    description = "Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.";
    choices = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "FirewallServer";
    value = info.getProperty("firewallserver", "").toString();
    description = "Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Port values are text. FirewallPort defaults to "0", and nothing here parses or range-checks
    // it.
    name = "FirewallPort";
    value = info.getProperty("firewallport", "0").toString();
    description = "Specifies the TCP port to be used for a proxy-based firewall.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "FirewallUser";
    value = info.getProperty("firewalluser", "").toString();
    description = "Identifies the user ID of the account authenticating to a proxy-based firewall.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "FirewallPassword";
    value = info.getProperty("firewallpassword", "").toString();
    description = "Specifies the password of the user account authenticating to a proxy-based firewall.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "ProxyAutoDetect";
    value = info.getProperty("proxyautodetect", "False").toString();
    description = "Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "ProxyServer";
    value = info.getProperty("proxyserver", "").toString();
    description = "Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // ProxyPort defaults to "80", again as text.
    name = "ProxyPort";
    value = info.getProperty("proxyport", "80").toString();
    description = "Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Five authentication choices, with BASIC as the default.
    name = "ProxyAuthScheme";
    value = info.getProperty("proxyauthscheme", "BASIC").toString();
    description = "Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.";
    choices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "ProxyUser";
    value = info.getProperty("proxyuser", "").toString();
    description = "Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "ProxyPassword";
    value = info.getProperty("proxypassword", "").toString();
    description = "Specifies the password of the user specified in the ProxyUser connection property.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Four SSL modes, with AUTO as the default.
    name = "ProxySSLType";
    value = info.getProperty("proxyssltype", "AUTO").toString();
    description = "Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.";
    choices = "AUTO,ALWAYS,NEVER,TUNNEL".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "ProxyExceptions";
    value = info.getProperty("proxyexceptions", "").toString();
    description = "Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Written as Logfile, so the reported name uses that casing, while lookups against URL keys
    // and info use logfile.
    name = "Logfile";
    value = info.getProperty("logfile", "").toString();
    description = "Specifies the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "Verbosity";
    // Verbosity defaults to the text "1" and, having no choice list, reports null choices.
    value = info.getProperty("verbosity", "1").toString();
    description = "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "LogModules";
    value = info.getProperty("logmodules", "").toString();
    description = "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // The default "100MB" is reported as text; no unit parsing happens here.
    name = "MaxLogFileSize";
    value = info.getProperty("maxlogfilesize", "100MB").toString();
    description = "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // The default is the text "-1"; MaxRows below uses the same string.
    name = "MaxLogFileCount";
    value = info.getProperty("maxlogfilecount", "-1").toString();
    description = "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "Location";
    // Another %APPDATA% path, reported verbatim.
    value = info.getProperty("location", "%APPDATA%\\CData\\MSTeams Data Provider\\Schema").toString();
    description = "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "BrowsableSchemas";
    value = info.getProperty("browsableschemas", "").toString();
    description = "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "Tables";
    value = info.getProperty("tables", "").toString();
    description = "Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "Views";
    value = info.getProperty("views", "").toString();
    description = "Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "AutoCache";
    value = info.getProperty("autocache", "False").toString();
    description = "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "CacheDriver";
    value = info.getProperty("cachedriver", "").toString();
    description = "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "CacheConnection";
    value = info.getProperty("cacheconnection", "").toString();
    description = "Specifies the connection string for the specified cache database.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "CacheLocation";
    // Same base folder as the Location default, without its final Schema folder.
    value = info.getProperty("cachelocation", "%APPDATA%\\CData\\MSTeams Data Provider").toString();
    description = "Specifies the path to the cache when caching to a file.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "CacheTolerance";
    // CacheTolerance defaults to the text "600", with no numeric check.
    value = info.getProperty("cachetolerance", "600").toString();
    description = "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "Offline";
    value = info.getProperty("offline", "False").toString();
    description = "Gets the data from the specified cache database instead of live Microsoft Teams data.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "CacheMetadata";
    value = info.getProperty("cachemetadata", "False").toString();
    description = "Determines whether the provider caches table metadata to a file-based cache database.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "BatchSize";
    value = info.getProperty("batchsize", "0").toString();
    description = "Specifies the maximum number of rows included in each batch submitted during batch operations.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "ConnectionLifeTime";
    value = info.getProperty("connectionlifetime", "0").toString();
    description = "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "ConnectOnOpen";
    value = info.getProperty("connectonopen", "False").toString();
    description = "Specifies whether the provider establishes a connection to Microsoft Teams immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Two choices with CurrentUser as the default; DefaultUser below also has two choices but
    // defaults to AllUsers.
    name = "DefaultGroups";
    value = info.getProperty("defaultgroups", "CurrentUser").toString();
    description = "Determines the default group context when accessing group-scoped resources in Microsoft Teams.";
    choices = "AllGroups,CurrentUser".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "DefaultUser";
    value = info.getProperty("defaultuser", "AllUsers").toString();
    description = "Determines the default user context when accessing user-scoped resources in Microsoft Teams.";
    choices = "AllUsers,CurrentUser".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "GroupId";
    value = info.getProperty("groupid", "").toString();
    description = "Specifies the Id of a Microsoft Teams group whose data you want to access.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "IncludeAllGroups";
    value = info.getProperty("includeallgroups", "False").toString();
    description = "Specifies whether the provider returns all Microsoft 365 Groups in your organization or only those the authenticated user is a member of.";
    choices = "".split(",");
    required = true;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "MaxRows";
    value = info.getProperty("maxrows", "-1").toString();
    description = "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "Other";
    value = info.getProperty("other", "").toString();
    description = "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // Reported as Pagesize, with empty text rather than a number as its default.
    name = "Pagesize";
    value = info.getProperty("pagesize", "").toString();
    description = "Specifies the maximum number of records the provider retrieves per page when querying Microsoft Teams data.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "PoolIdleTimeout";
    // The three pool blocks from here default to "60", "100" and "1", all as text.
    value = info.getProperty("poolidletimeout", "60").toString();
    description = "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "PoolMaxSize";
    value = info.getProperty("poolmaxsize", "100").toString();
    description = "Specifies the maximum number of connections allowed in the connection pool.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "PoolMinSize";
    value = info.getProperty("poolminsize", "1").toString();
    description = "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "PoolWaitTime";
    value = info.getProperty("poolwaittime", "60").toString();
    description = "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "PseudoColumns";
    value = info.getProperty("pseudocolumns", "").toString();
    description = "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // The default is lower-case false, where the other boolean blocks use False; values are passed
    // through unchanged.
    name = "Readonly";
    value = info.getProperty("readonly", "false").toString();
    description = "Toggles read-only access to Microsoft Teams from the provider.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // The reported value comes from the URL or info only; the defaultRuntimeKey fallback that
    // connect applies does not show up here.
    name = "RTK";
    value = info.getProperty("rtk", "").toString();
    description = "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "Timeout";
    // Timeout defaults to the text "60".
    value = info.getProperty("timeout", "60").toString();
    description = "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "UseConnectionPooling";
    value = info.getProperty("useconnectionpooling", "False").toString();
    description = "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "UserDefinedViews";
    value = info.getProperty("userdefinedviews", "").toString();
    description = "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    name = "UserId";
    value = info.getProperty("userid", "").toString();
    description = "Specifies the Id of a Microsoft Teams user whose data you want to access.";
    choices = "".split(",");
    required = false;
    if (ht.containsKey(name.toLowerCase())) {
      pi = (PropertyInfo) ht.get(name.toLowerCase());
      pi.description = description;
      pi.name = name;
      pi.required = required;
      pi.choices = choices.length == 1 ? null : choices;
    } else {
      pi = new PropertyInfo(name, value, required, description, choices.length == 1 ? null : choices);
    }
    dpiList.add(pi);
    // The collected PropertyInfo objects are copied into new DriverPropertyInfo instances in list
    // order.
    List result = new ArrayList();
    for (int i = 0; i < dpiList.size(); i++) {
      PropertyInfo p = (PropertyInfo) dpiList.get(i);
      String propName = p.name;
      // A name equal to user or password, in any casing, gets a trailing space appended before the
      // copy.
      if (propName.equalsIgnoreCase("user")) {
        propName += " ";
      } else if (propName.equalsIgnoreCase("password")) {
        propName += " ";
      }
      result.add(createPropertyInfo(propName, p.value, p.required, p.description, p.choices));
    }
    // toArray with a typed empty array returns a DriverPropertyInfo[] sized to the list.
    return (DriverPropertyInfo[]) result.toArray(new DriverPropertyInfo[0]);
  }

  /**
   * Reads each definition through hasNext: field 0 is the name, 3 the default value, 4 the
   * comma-separated choices, 5 the description and 6 the required flag. Choices become null unless
   * the text holds a comma, which matches the one-element rule in getPropertyInfo. A definition
   * counts as required only when field 6 equals true, ignoring case.
   */
  private DriverPropertyInfo[] buildPropertyInfo(PropertyDefinitions definitions) {
    List result = new ArrayList();
    while (definitions.hasNext()) {
      String choices = definitions.getField(4);
      String[] choiceArray = choices.indexOf(",") > -1 ? choices.split(",") : null;
      result.add(createPropertyInfo(definitions.getField(0), definitions.getField(3), definitions.getField(6).equalsIgnoreCase("true"), definitions.getField(5), choiceArray));
    }

    return (DriverPropertyInfo[]) result.toArray(new DriverPropertyInfo[result.size()]);
  }

  /**
   * Copies one caller property into props under propName2, the lower-cased name. A CustomizedLog
   * match is copied as a raw object and only if present, never defaulted. An InputStream is copied
   * as the object, and any other present value as its string form. An absent name takes
   * DefaultVal, or is left out when DefaultVal is null. Example: a definition default of 60 with
   * no caller value stores 60; a caller value of Integer 30 stores "30".
   */
  private static void copyProperty(Hashtable props, String propName1, Properties origInfo, String propName2, String DefaultVal) {
    // get returns null for an absent name. The branches below test containsKey or instanceof
    // first, so toString is called only on a value that is present.
    Object value = origInfo.get(propName2);
    if (ConfigUtils.matches("CustomizedLog", propName2)) {
      if (origInfo.containsKey(propName2)) {
        props.put(propName2, value);
      }
    } else if (value instanceof InputStream) {
      props.put(propName2, value);
    } else if (origInfo.containsKey(propName2)) {
      props.put(propName2, value.toString());
    } else if (DefaultVal != null) {
      props.put(propName2, DefaultVal);
    }
  }

  /**
   * Same InputStream-or-string rule as copyProperty, but with no presence check and no default.
   * connect calls it only with values read from a Properties table, which cannot hold null.
   */
  private static void putObjectProperty(Hashtable props, String propName2, Object value) {
    if (value instanceof InputStream) {
      props.put(propName2, value);
    } else {
      props.put(propName2, value.toString());
    }
  }

  /**
   * Builds the JDBC descriptor field by field. The value passes through as text, and a null value
   * stays null rather than becoming the text null.
   */
  private DriverPropertyInfo createPropertyInfo(String name, String value, boolean required, String description, String[] choices) {
    DriverPropertyInfo dpi = new DriverPropertyInfo(name, null);
    dpi.value = value != null ? value.toString() : null;
    dpi.required = required;
    dpi.description = description;
    dpi.choices = choices;
    return dpi;
  }

  /**
   * Returns false, so the driver does not claim full JDBC compliance to callers that check.
   */
  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // The driver has no parent logger.
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  /**
   * Mutable holder used inside getPropertyInfo, so an entry parsed from the URL can be updated in
   * place before it is copied to a DriverPropertyInfo. As a non-static inner class, each instance
   * is tied to the driver instance that created it.
   */
  class PropertyInfo {

    /**
     * Starts as the key as written in the URL and is replaced by the canonical name when a
     * matching block is found.
     */
    public String name;
    /**
     * Never reassigned after construction, so entries from the URL keep their trimmed URL value.
     */
    public String value;
    public boolean required;
    public String description;
    /**
     * Null whenever a block's choice string splits into a single element.
     */
    public String[] choices;

    public PropertyInfo(String name, String value, boolean required, String description, String[] choices) {
      this.name = name;
      this.value = value;
      this.required = required;
      this.description = description;
      this.choices = choices;
    }
  }
}
