package zalmeno.validator.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.LoggerLevel;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.util.encoders.Hex;

/**
 * Classe che gestisce l'analisi dei parametri di lancio del processo. Si tratta di una classe "singleton" per mantenere i parametri
 * di esecuzione in memoria durante l'esecuzione del processo.
 */
public abstract class CmdLineParser {
	
	//singleton
	protected static CmdLineParser 	instance = null;

	//folder e file relativi al log TSL
	protected File 		TSLFolder = null;
	protected File		tslLogFile = null;

	//forza l'aggiornamento della TSL
	protected boolean 	bForceTSLUpdate = false;

	//folder e file relativi al log
	protected File 		logFolder = null;
	protected File		logFile = null;

	//proeprietà relative a parametri applicazione
	protected File 		baseFolder = null;
	protected File 		workFolder = null;
	protected LoggerLevel	logLevel = null;
	protected File		defaultConfAK = null;
	protected File		guiConf = null;
	protected File		blobAK = null;
	protected File		langAK = null;

	//password apertura CDB, eventuale
	protected String	cdbPassword = null;

	//stato modalità verbosa
	protected boolean 	bVerbose = true; //per default parte in modalità VERBOSE
	
	
	// Proprietà relative al tempo
	protected String 	timeZone = null;
	protected boolean 	useTimeZoneUTC = true;
	
	// Proprietà relative al Proxy
	protected boolean	bNoProxy = true;
	protected String	proxyType = null;
	protected String	proxyAddressAndPort = null; //ip:port
	protected String	proxyUsername = null;
	protected String	proxyPassword = "password";
	
	//file database CDB
	protected File 		cdbFile = null;
	
	//file configurazione 
	protected File 		configFile = null;
	
	//percorso delle immagini del tutorial
	protected String 	tutorialImagesPath = null;
	
	//mostra il wizard di configurazione
	protected boolean	showWizard = false;
	
	//Lingua messaggistica
	protected LanguagesCode	languageCode = null;
	
	//chiave RC2 predefinita (esadecimale)
	protected final String defaultPreSharedKey = "RC2_PRESHARED_KEY_HEX_PLACEHOLDER";
	// file del nuovo documento
	protected List<File> newDocument = new ArrayList<File> ();
	
	/**
	 * Metodo che permette l'analisi dei parametri in linea di comando.
	 * Il metodo va sovrascritto in base alla specifica implementazione del processo
	 * 
	 * @param args
	 * @throws CapiException
	 */
	public abstract void parse (String[] args) throws CapiException;
	
	/**
	 * Metodo che stampa a video una descrizione del cuso dei parametri.
	 * Deve essere sovrascritto in base alla specifica implementazione del processo
	 */
	public abstract void printHelp ();
	
	public abstract void logParsedValues (EllipsLogger log);


	/**
	 * Metodo che ritorna il valore del parametro della linea di comando, privo di spazi iniziali e finali.
	 * 
	 * @param commandline
	 * @param pos
	 * @throws CapiException
	 */
	protected String getParamValue(String[] commandline, int pos) throws CapiException {
		String paramValue = null;
		String param = null;
		if (commandline==null || commandline.length==0) throw new CapiException("empty command line param", 1003);
		if ((pos>=0) && (pos<commandline.length)) {
			param = commandline[pos];
			if (param.startsWith("--")) throw new CapiException("missing value: another parameter found", 1003);
			paramValue = param.trim();
			
		} else {
			throw new CapiException("command line value out of bound", 1003);
		}
		return paramValue;
	}



	
	public String decryptRC2 (String cipher, String strChiaveCifratura) throws CapiException {
		 
		try {
			SecretKeySpec 	chiaveDecifratura = new SecretKeySpec(Hex.decode(strChiaveCifratura), "RC2");
			Cipher 			engine            = Cipher.getInstance("RC2/ECB/NoPadding");
		
			engine.init(Cipher.DECRYPT_MODE, chiaveDecifratura);
			ISO7816d4Padding	padding = new ISO7816d4Padding();
			int numberOfBytedaRifilare;
			
			byte [] byteInChiaro;
			byteInChiaro = engine.doFinal(Hex.decode(cipher)); 
			numberOfBytedaRifilare = padding.padCount(byteInChiaro);
			String toBeReturned = new String(byteInChiaro);
			int size = toBeReturned.length();
			String toBeReturnedRifilato = toBeReturned.substring(0, size - numberOfBytedaRifilare);
			
			return toBeReturnedRifilato;
			
		} catch (NoSuchAlgorithmException nsae) {
			throw new CapiException (nsae.getMessage(), 3103); 
		} catch (NoSuchPaddingException nspe) {
			throw new CapiException (nspe.getMessage(), 3103); 
		} catch (InvalidKeyException ike) {
			throw new CapiException (ike.getMessage(), 3103); 
		} catch (IllegalBlockSizeException ibse) {
			throw new CapiException (ibse.getMessage(), 3103); 
		} catch (BadPaddingException bpe) {
			throw new CapiException (bpe.getMessage(), 3103); 
		} catch (InvalidCipherTextException ite) {
			throw new CapiException (ite.getMessage(), 3103); 
		}
		
	}
	
	
	public String decryptRC2 (String cipher) throws CapiException {
		return decryptRC2(cipher, defaultPreSharedKey);
	}
	
	
	/**
	 * getter dei parametri
	 */
	public File getLogFolder() {
		return logFolder;
	}

	public File getLogFile() {
		return logFile;
	}


	public File getBaseFolder() {
		return baseFolder;
	}

	public File getWorkFolder() {
		return workFolder;
	}

	public LoggerLevel getLogLevel() {
		return logLevel;
	}

	public File getDefaultConf() {
		return defaultConfAK;
	}

	public File getGuiConf() {
		return guiConf;
	}
	
	public String getCdbPassword() {
		return cdbPassword;
	}
	
	public String getTimeZone() {
		return timeZone;
	}
	
	public boolean isTimeZoneUTC() {
		return useTimeZoneUTC;
	}
	
	/**
	 * Ritorna l'istanza del parser.
	 * Vale una sola istanza del parser (singleton)
	 */
	public static CmdLineParser getCmdLineparser() {
		return instance;
	}
	
	
	public boolean isNoProxy() {
		return bNoProxy;
	}

	public String getProxyType() {
		return proxyType;
	}

	public String getProxyAddressAndPort() {
		return proxyAddressAndPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}


	public File getCdbFile() {
		return cdbFile;
	}

	public File getConfigFile() {
		return configFile;
	}
	


	public LanguagesCode getLanguage() {
		return languageCode;
	}

	public void setLanguage(LanguagesCode languageCode) {
		this.languageCode = languageCode;
	}

	public boolean isForceTSLUpdate() {
		return bForceTSLUpdate;
	}

	public File getTSLLogFile() {
		return tslLogFile;
	}

	public File getTSLFolder() {
		return TSLFolder;
	}


	public String getTutorialImagesPath() {
		return tutorialImagesPath;
	}


	public void setTutorialImagesPath(String tutorialImagesPath) {
		this.tutorialImagesPath = tutorialImagesPath;
	}
	
	
	public boolean isShowWizard() {
		return showWizard;
	}

	public void setShowWizard(boolean showWizard) {
		this.showWizard = showWizard;
	}

	
	/**
	 * ritorna i file "passati" per l'inserimento di un nuovo documento
	 * 
	 * @return the newDocument
	 */
	public List<File> getNewDocument() {
		return newDocument;
	}
}
