package it.sellatec.vol.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A properties file of settings. Values are trimmed, a value "@key" stands for the value of key,
 * and only "true", in any case, counts as true.
 */
public class ConfigFile {

    protected static final String TRUE = "true";
    protected static final String LINK_INDICATOR = "@";

    protected Properties configdb = new Properties();
    protected String fullPath;

    /**
     * Only stores the path: the file is read by loadConfigFile.
     */
    public ConfigFile(String path) {
        this.fullPath = path;
    }

    public void loadConfigFile() throws IOException {
        try (InputStream in = new FileInputStream(this.fullPath)) {
            this.configdb.load(in);
        }
    }

    /**
     * Replaces the file with all entries. On failure the stack trace is printed and false is
     * returned.
     */
    public boolean saveConfigFile() {
        try (OutputStream out = new FileOutputStream(this.fullPath, false)) {
            this.configdb.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getElement(String key, String defValue) {
        String element = this.configdb.getProperty(key, defValue);

        if (element != null) {
            element = element.trim();
            if (element.startsWith(LINK_INDICATOR)) {
                element = this.getElement(element.substring(1), defValue);
            }
        }
        return element;
    }

    /**
     * defValue applies only when the key is missing.
     */
    public boolean getBinElement(String key, boolean defValue) {
        String element = getElement(key, null);

        if (element == null) {
            return defValue;
        }
        return TRUE.equals(element.toLowerCase());
    }

    public void setElement(String key, String value) {
        this.configdb.setProperty(key.trim(), value.trim());
    }

    /**
     * The live entries, not a copy.
     */
    public Properties getConfigDB() {
        return this.configdb;
    }
}
