/*
 * Keeps a validator's settings in a Properties map, which is filled from the file at fullPath,
 * copied from a ConfigFile, or read through another instance's map as defaults, and is written
 * back by saveConfigFile. Reads go through getElement, which trims values and follows "@" links to
 * other keys, and the typed getters build on it. The map also feeds objects that are built on
 * first use and then kept: the proxy NetworkConfig, the MessageFactory for the current language,
 * and the manifest validator used when getCertDB builds the SQLite certificate database.
 */
package zalmeno.validator;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestValidator;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.ProxyAutenticator;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;

public class ValidatorConfig {

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private ManifestValidator manifestValidator;
	
	protected final static String FALSE = "false";
	protected final static String TRUE = "true";
	protected final static String EQ_SEP = "=";
	protected final static String LINK_INDICATOR = "@";

	protected Properties configdb = null;
	protected NetworkConfig netConf = null;
	protected String fullPath = null;
	private LanguagesCode language = LanguagesCode.EN;
	private MessageFactory messageFactory = null;
	private TimeZone timeZone = it.sellatec.vol.utils.Constants.DEFAULT_TIMEZONE;

	public ValidatorConfig() {
		this.fullPath = null;
		this.configdb = new Properties();
	}
	
	public ValidatorConfig(String path) {
		this.fullPath = path;
		this.configdb = new Properties();
	}
	

	/**
	 * vc's map becomes the defaults of a new empty map. Later changes to vc show through, keys set
	 * here hide vc's, and saveConfigFile writes only the keys set on this instance.
	 */
	public ValidatorConfig(ValidatorConfig vc, String path) {
		this.fullPath = path;
		this.configdb = new Properties(vc.configdb);
	}
	
	/**
	 * The source entries serve as defaults and are also copied in as own entries. fullPath stays
	 * null here. Because netConf is built in this constructor, getNetConfiguration returns it as
	 * is, without the proxy type, the LDAP settings or the 8080 port default it would otherwise
	 * add.
	 */
	public ValidatorConfig(ConfigFile properties) {
		this.configdb = new Properties(properties.getConfigDB());
		this.configdb.putAll(properties.getConfigDB());
		
		if(this.configdb.getProperty("timeZone", null) != null) {
			this.timeZone = TimeZone.getTimeZone(this.configdb.getProperty("timeZone"));
		}
		
		this.netConf = new NetworkConfig(logger, false);
		
		
		String proxynohosts = this.configdb.getProperty("http.proxy.noProxyHosts", null);
		this.netConf.setProxynohosts((proxynohosts!=null)?proxynohosts.split(","):null);
		this.netConf.setAutomaticProxyDiscovery(this.configdb.getProperty("http.proxy.auto", "false").equalsIgnoreCase("true"));
				
		this.netConf.setProxy(this.configdb.getProperty("http.proxy.host", null));
		this.netConf.setProxyPort(this.configdb.getProperty("http.proxy.port", null));
 		this.netConf.setUserProxy(this.configdb.getProperty("http.proxy.user", null));
 		this.netConf.setPasswordProxy(this.configdb.getProperty("http.proxy.pass", null));
		
 		if(this.configdb.getProperty("language", null) != null) {
 			try {
	 			// Case is ignored, so "it" gives IT; a name that is not in LanguagesCode falls
	 			// back to EN.
	 			this.language = LanguagesCode.valueOf(this.configdb.getProperty("language", null).toUpperCase());
 			} catch (IllegalArgumentException e) {
 				this.language = LanguagesCode.EN;
 			} catch (NullPointerException e) {
 				this.language = LanguagesCode.EN;
 			}
 		}
	}
	

	/**
	 * Needs fullPath; keys read from the file overwrite same-named entries, and other entries
	 * stay.
	 */
	public void loadConfigFile() throws FileNotFoundException, IOException {

		InputStream in = null;

		try {
			in = new FileInputStream(this.fullPath);
			this.configdb.load(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public String getElement(String key) {
		return this.getElement(key, null);
	}

	public String getElement(String key, String defValue) {
		String element = this.configdb.getProperty(key, defValue);

		if (element != null) {
			element = element.trim();
			// a value starting with "@" refers to another key
			if (element.startsWith(LINK_INDICATOR)) {
				element = this.getElement(element.substring(1), defValue);
			}
		}

		return element;
	}

	/**
	 * A missing key gives null, and a value such as "12a" is not a number; in both cases parseInt
	 * throws and defValue is returned.
	 */
	public int getIntElement(String key, int defValue) {
		try {
			String element = getElement(key);
			return Integer.parseInt(element);
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * defValue only covers a missing key. Any value other than "true", ignoring case, gives false,
	 * for example "yes" or "1".
	 */
	public boolean getBinElement(String key, boolean defValue) {
		String s = getElement(key);

		if (s == null) {
			return defValue;
		}

		s = s.toLowerCase();

		if (TRUE.equals(s)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads key1 to keyN, so key "url" with 3 reads url1, url2 and url3. Missing keys get
	 * defValue, and 0 gives an empty array.
	 */
	public String[] getElements(String key, String defValue, int numElements) {
		String[] retString = new String[numElements];

		for (int i = 0; i < numElements; i++) {
			retString[i] = this.getElement(key + (i + 1), defValue);
		}

		return retString;
	}

	/**
	 * Removing a key only drops this map's own entry, so a key that also exists in the defaults
	 * still reads through afterwards.
	 */
	public void setElement(String key, String value) {
		if (value == null) {
			this.configdb.remove(key.trim());
		} else {
			this.configdb.setProperty(key.trim(), value.trim());
		}
	}

	public void setBinElement(String key, boolean value) {
		if (value == true) {
			this.configdb.setProperty(key.trim(), TRUE);
		} else {
			this.configdb.setProperty(key.trim(), FALSE);
		}
	}

	/**
	 * Overwrites the file at fullPath. On an I/O failure it prints a stack trace and returns false
	 * instead of throwing.
	 */
	public boolean saveConfigFile() {
		try (FileOutputStream out = new FileOutputStream(fullPath,false)) {

			this.configdb.store(out, null);

			return true;
		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();
		}

		return false;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	/**
	 * Clearing messageFactory makes the next getMessageFactory build one in the new language.
	 */
	public void setLanguage(LanguagesCode lang) {
		this.language = lang;
		this.configdb.setProperty("language", lang.name());
		this.messageFactory = null;
	}

	/**
	 * Re-reads the "language" key on each call and updates the field. Only DE and IT are
	 * recognised, ignoring case, so any other value yields EN, even one stored by setLanguage.
	 */
	public LanguagesCode getLanguage() {

		String langName = this.configdb.getProperty("language", this.language.name());

		if (LanguagesCode.DE.name().equalsIgnoreCase(langName)) {
			this.language = LanguagesCode.DE;
		} else if (LanguagesCode.IT.name().equalsIgnoreCase(langName)) {
			this.language = LanguagesCode.IT;
		} else {
			this.language = LanguagesCode.EN;
		}

		return language;
	}

	/**
	 * Built once in the language of getLanguage(). On VolException the error is logged, null is
	 * returned and the next call tries again.
	 */
	public MessageFactory getMessageFactory() {
		if (this.messageFactory == null) {
			try {
				this.messageFactory = new MessageFactory(getLanguage());
			} catch (VolException e) {
				logger.error(e.getMessage(), e);
			}
		}

		return messageFactory;
	}

	/**
	 * Built on the first call and then kept, with proxy type "" and both ports "8080" by default.
	 * A NetworkConfig set earlier is returned unchanged.
	 */
	public NetworkConfig getNetConfiguration() {
		if (this.netConf == null) {

			this.netConf = new NetworkConfig(logger, false);

			this.netConf.setProxy(this.configdb.getProperty("http.proxy.host", null));
			this.netConf.setProxyType(this.configdb.getProperty("http.proxy.type", ""));
			this.netConf.setProxyPort(this.configdb.getProperty("http.proxy.port", "8080"));
			this.netConf.setUserProxy(this.configdb.getProperty("http.proxy.user", null));
			this.netConf.setPasswordProxy(this.configdb.getProperty("http.proxy.pass",	null));
			String proxynohosts = this.configdb.getProperty("http.proxy.noProxyHosts",	null);
			this.netConf.setProxynohosts((proxynohosts != null) ? proxynohosts.split(",") : null);

			this.netConf.setAutomaticProxyDiscovery(	this.configdb.getProperty("http.proxy.auto", "false").equalsIgnoreCase("true"));
			
			// LDAP proxy
			this.netConf.setLdapProxy(this.configdb.getProperty("ldap.proxy.host", null));
			this.netConf.setLdapProxyType(this.configdb.getProperty("ldap.proxy.type", ""));
			this.netConf.setLdapProxyPort(this.configdb.getProperty("ldap.proxy.port", "8080"));
			this.netConf.setLdapUserProxy(this.configdb.getProperty("ldap.proxy.user", null));
			this.netConf.setLdapPasswordProxy(this.configdb.getProperty("ldap.proxy.pass", null));
		}
		return netConf;
	}

	public void setNetConfiguration(NetworkConfig netConf) {
		this.netConf = netConf;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}
	
	/**
	 * Needs netConf to exist, so call getNetConfiguration or setNetConfiguration first; after the
	 * other constructors netConf starts as null.
	 */
	public void setProxyAuthenticator(ProxyAutenticator proxyauthenticator) {
		this.netConf.setProxyauthenticator(proxyauthenticator);
	}
	
	public void setManifestValidator(ManifestValidator mv) {
		this.manifestValidator = mv;
	}
	
	public ManifestValidator getManifestValidator() {
		return this.manifestValidator;
	}

	/**
	 * Needs the "certdb.file" key, which is read through getElement, so "@" links work. A default
	 * manifest validator is installed and kept when none is set. An IOException from the builder
	 * becomes CapiException 1003.
	 */
	public CertDb getCertDB() throws CapiException {
		
		String certdbpath = getElement("certdb.file");
		
		try {
			
			if (this.manifestValidator == null)
				this.manifestValidator = new ArubaCdbManifestValidator();
			
			return CertDbBuilder.get()
				.setFile(new File(certdbpath))
				.setNetworkConfig(getNetConfiguration())
				.setType(CertDbType.SQLLITE)
				.setManifestValidator(this.manifestValidator)
				.build();
		} catch (IOException e) {
			throw new CapiException("Impossibile trovare il certdb", 1003, e);
		}
	}
}
