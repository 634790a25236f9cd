/*
 * Command-line entry point that prepares and runs the TSL root updater. The constructor parses the
 * flags, and in "AK" mode it can create a base folder with a default config file. It then loads
 * the config, sets up the shared RootUpdater.logger, and builds a ValidatorConfig with absolute
 * paths, decrypted passwords and proxy settings, then takes a lock file. main then calls
 * createUpdater, which builds the updater from that config and may start a GUI by reflection, and
 * updateIfNeeded, which runs the update on a worker thread. main ends the process with
 * System.exit(0) whether or not an error occurred.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.sellatec.vol.utils.ConfigFile;
import it.arubapec.ca.utils.ConfigParameter;
import it.arubapec.ca.utils.LockApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import secretstoreutils.SecretStore;

/**
 * Manage RootUpdater execution and initialization
 */
public class RootUpdaterLauncher {

    /**
     * Filled from command-line flags by parseArguments; guiApp and updaterModel are class names,
     * loaded by reflection only when both are set.
     */
    private String guiApp = null;
    private String updaterModel = null;
    private String cdbConfig = null;
    private String mode = null;
    /**
     * Set by the -createFolder flag; it matters only in "AK" mode when the base folder is missing.
     */
    private boolean createFolder = false;

    /**
     * Built in the constructor with absolute paths, decrypted passwords and network settings;
     * createUpdater reads every updater option from it.
     */
    private ValidatorConfig validatorConfig;

    /**
     * Create a RootUpdater istance and start update if needed.
     * If guiApp and updaterModel arguments are set create a gui instance.
     */
    public static void main(String[] args) {
        // With no arguments nothing can be configured, so the process quits at once.
        if (args.length == 0) {
            System.exit(0);
        }
        try {

            RootUpdaterLauncher launcher = new RootUpdaterLauncher(args);
            RootUpdater updater = launcher.createUpdater();
            launcher.updateIfNeeded(updater);
        } catch (Throwable e) {
            if (RootUpdater.logger != null) {
                RootUpdater.logger.error(e.getMessage(), e);
            } else {
                e.printStackTrace();
            }
        }
        System.exit(0);
    }

    public RootUpdaterLauncher(String[] args) throws IOException, InterruptedException {
        this.parseArguments(args);

        // Without -cdbConfig there is no config file to derive the base folder from, so the
        // launcher exits.
        if (Util.isNullOrEmpty(this.cdbConfig)) {
            System.exit(0);
        }

        // The base folder is the parent of the config file; for example -cdbConfig conf/ru.cfg
        // gives the absolute path of conf, against which relative paths are resolved later.
        final File baseDir = new File(new File(cdbConfig).getAbsoluteFile().getParent());

        if (mode != null && mode.equals("AK")) {
            // In "AK" mode the user.name system property is overridden before the rest of the
            // set-up runs.
            System.setProperty("user.name", "token_user");
            // Bootstrap runs only when the base folder does not exist yet; Files.createDirectory
            // makes just the last level, so the parent of the base folder must already exist.
            if (!baseDir.exists() && createFolder) {
                try {
                    File tslFolder = new File(baseDir + File.separator + "TSL");
                    File logFolder = new File(baseDir + File.separator + "log");
                    File configFile = new File(cdbConfig);
                    Files.createDirectory(baseDir.toPath());
                    if (!tslFolder.exists()) {
                        Files.createDirectory(tslFolder.toPath());
                    }
                    if (!logFolder.exists()) {
                        Files.createDirectory(logFolder.toPath());
                    }
                    // A new config file gets defaults whose paths are relative (TSL, TSL/cert.cdb,
                    // log/rootUpdater.log), matching the folders just created; the database
                    // password is written encrypted.
                    if (!configFile.exists()) {
                        ConfigFile conf = new ConfigFile(configFile.getAbsolutePath());
                        conf.setElement("homeFolder", "TSL");
                        conf.setElement("certdb.file", "TSL" + File.separator + "cert.cdb");
                        conf.setElement("certdb.pwd", SecretStore.CryptByPassword(ConfigParameter.USER_NAME, "<SECRET_STORE_PASSWORD>", "<DEFAULT_CDB_PASSWORD>"));
                        conf.setElement("reportFileName", "LastUpdateReport.txt");
                        conf.setElement("proxyType", "direct");
                        conf.setElement("ldapProxyType", "direct");

                        conf.setElement("connectionTimeOut", "20000");
                        conf.setElement("forceHttpsConnection", "false");
                        conf.setElement("maxDaysFromLastUpdateEU", "30");
                        conf.setElement("forceUpdate", "false");
                        conf.setElement("fileProgressEnabled", "false");
                        conf.setElement("printTSLEndpoints", "false");
                        conf.setElement("updateMode", "ATSL");
                        conf.setElement("fileAppender", "log" + File.separator + "rootUpdater.log");
                        conf.setElement("level", "INFO");
                        conf.setElement("consoleAppender", "false");
                        conf.saveConfigFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A base folder that is still missing ends the run before the config is loaded.
        if (!baseDir.exists()) {
            System.exit(0);
        }
        ConfigFile configConf = new ConfigFile(cdbConfig);
        configConf.loadConfigFile();

        LoggerConfig loggerConfig = new LoggerConfig();

        // Backslashes become forward slashes before resolving against the base folder, so
        // "log\rootUpdater.log" and "log/rootUpdater.log" give the same file; a missing key sets a
        // null appender.
        String fileAppenderName = configConf.getElement("fileAppender", null);
        loggerConfig.setFileAppender(fileAppenderName != null
                ? baseDir.toPath().resolve(fileAppenderName.replace("\\", "/")).toFile()
                : null);
        if (loggerConfig.getFileAppender() != null) {
            System.out.println("logAppender: " + loggerConfig.getFileAppender().getAbsolutePath());
        }
        loggerConfig.setConsoleAppender(configConf.getBinElement("consoleAppender", false));
        // The logger goes into the static RootUpdater.logger field that main and createUpdater
        // also use; the level defaults to INFO, and LoggerLevel.valueOf throws on an unknown name.
        RootUpdater.logger = EllipsLoggerFactory.createLogger("RootUpdater", "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n",
                LoggerLevel.valueOf(configConf.getElement("level", "INFO")), loggerConfig);

        EllipsLoggerFactory.setMasterLogger("RootUpdater");
        RootUpdater.logger.info("\n-------------------------\nRootUpdater - start logger\n-------------------------");
        // Each raw command-line argument is logged on its own line.
        for (String arg : args) {
            RootUpdater.logger.info(arg);
        }
         
        ValidatorConfig vconf = new ValidatorConfig(configConf);
        // Non-empty homeFolder and certdb.file are rewritten under the base folder with forward
        // slashes; for example base /opt/ru and TSL give /opt/ru/TSL. An absolute value stays as
        // given, because Path.resolve returns an absolute argument unchanged.
        if (!vconf.getElement("homeFolder", "").equals("")) {
            vconf.setElement("homeFolder", baseDir.toPath().resolve(vconf.getElement("homeFolder", "")).toString().replace("\\", "/"));
        }
        if (!vconf.getElement("certdb.file", "").equals("")) {
            vconf.setElement("certdb.file", baseDir.toPath().resolve(vconf.getElement("certdb.file", "")).toString().replace("\\", "/"));
        }
        // The stored database password is decrypted with the user name and the store key, and the
        // plain value replaces the encrypted one in the config.
        if (!vconf.getElement("certdb.pwd", "").equals("")) {
            String pwd = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, "<SECRET_STORE_PASSWORD>", vconf.getElement("certdb.pwd", ""));
            // fall back to the swapped argument order
            if (Util.isNullOrEmpty(pwd)) {
                pwd = SecretStore.DecryptByPassword("<SECRET_STORE_PASSWORD>", ConfigParameter.USER_NAME, vconf.getElement("certdb.pwd", ""));
            }
            vconf.setElement("certdb.pwd", pwd);
        }

        this.validatorConfig = vconf;

        // HTTP and LDAP proxy settings are copied from the config file, with empty strings as
        // defaults.
        NetworkConfig net = new NetworkConfig();
        net.setProxyType(configConf.getElement("proxyType", ""));
        net.setProxy(configConf.getElement("proxyHost", ""));
        net.setProxyPort(configConf.getElement("proxyPort", ""));
        net.setUserProxy(configConf.getElement("proxyUser", ""));
        String proxyPwd = configConf.getElement("proxyPassword", "");
        // Uses the same two-order decryption as the database password, but a failed decryption
        // leaves an empty proxy password instead of the encrypted text.
        if (proxyPwd != null && !proxyPwd.equals("")) {
            String pwd = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, "<SECRET_STORE_PASSWORD>", proxyPwd);
            if (Util.isNullOrEmpty(pwd)) {
                pwd = SecretStore.DecryptByPassword("<SECRET_STORE_PASSWORD>", ConfigParameter.USER_NAME, proxyPwd);
            }
            proxyPwd = !Util.isNullOrEmpty(pwd) ? pwd : "";
        }
        net.setPasswordProxy(proxyPwd);

        net.setLdapProxyType(configConf.getElement("ldapProxyType", ""));
        net.setLdapProxy(configConf.getElement("ldapProxyHost", ""));
        net.setLdapProxyPort(configConf.getElement("ldapProxyPort", ""));
        net.setLdapUserProxy(configConf.getElement("ldapProxyUser", ""));

        String ldapProxyPwd = configConf.getElement("ldapProxyPassword", "");

        if (ldapProxyPwd != null && !ldapProxyPwd.equals("")) {
            String pwd = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, "<SECRET_STORE_PASSWORD>", ldapProxyPwd);
            if (Util.isNullOrEmpty(pwd)) {
                pwd = SecretStore.DecryptByPassword("<SECRET_STORE_PASSWORD>", ConfigParameter.USER_NAME, ldapProxyPwd);
            }
            ldapProxyPwd = !Util.isNullOrEmpty(pwd) ? pwd : "";
        }
        net.setLdapPasswordProxy(ldapProxyPwd);

        // The timeout is passed on as text; the default config written above sets "20000".
        net.setConnectionTimeOut(configConf.getElement("connectionTimeOut", ""));

        this.validatorConfig.setNetConfiguration(net);

        // The lock file sits in the resolved homeFolder, so launchers sharing a home folder
        // exclude each other; a false result is logged as an already open instance and ends the
        // process.
        File lockFile = new File(this.validatorConfig.getElement("homeFolder", "") + File.separator + "rootUpdater.lck");
        if (!LockApplication.lockInstance(lockFile.getAbsolutePath())) {
            RootUpdater.logger.info("RootUpdater already opened");
            System.exit(0);
        }
    }

    /**
     * Flags match by prefix, so "-modeX" counts as -mode. Every flag except -createFolder takes
     * the next argument as its value and skips it; unknown arguments are only printed.
     */
    private void parseArguments(String[] args) {
        // parsing arguments
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-guiApp")) {
                guiApp = args[++i];
                System.out.println("-guiApp " + guiApp);
            } else if (args[i].startsWith("-updaterModel")) {
                updaterModel = args[++i];
                System.out.println("-updaterModel " + updaterModel);
            } else if (args[i].startsWith("-cdbConfig")) {
                cdbConfig = args[++i];
                System.out.println("-cdbConfig " + cdbConfig);
            } else if (args[i].startsWith("-mode")) {
                mode = args[++i];
                System.out.println("-mode " + mode);
            } else if (args[i].startsWith("-createFolder")) {
                createFolder = true;
                System.out.println("-createFolder");
            } else {
                System.out.println("Argument not recognized: " + args[i]);
            }
        }
    }

    /**
     * Reads every option from validatorConfig, so the constructor must have run first; main passes
     * the returned updater to updateIfNeeded.
     */
    private RootUpdater createUpdater() throws CapiException {

        RootUpdater.logger.info("Start RootUpdater");

        ValidatorConfig conf = this.validatorConfig;

        // The builder is rooted at homeFolder, which the constructor has already made absolute.
        RootUpdater updater = RootUpdaterBuilder.get(conf.getElement("homeFolder", ""))
                .withConfig(conf)
                .setLog(RootUpdater.logger)
                .build();

        updater.setForcedUpdate(conf.getBinElement("forceUpdate", false));
        updater.setPrintTSLEndPoints(conf.getBinElement("printTSLEndpoints", false));
        updater.setReportFileName(conf.getElement("reportFileName", "LastUpdateReport.txt"));

        // Diff
        updater.setMergeDiffFileName(conf.getElement("mergeFileName", ""));
        // updateMode must be the exact name of an UpdateMode constant, or valueOf throws; a
        // missing key gives ATSL.
        updater.setUpdateMode(UpdateMode.valueOf(conf.getElement("updateMode", UpdateMode.ATSL.name())));

        // Both custom Italian TSL values are passed on, even when empty.
        String customTsl = conf.getElement("customTSLItaUrl", "");
        String cert = conf.getElement("customTSLItaCert", "");
        updater.useCustomTSLDSIta(customTsl, cert);

        updater.setForceHTTPSConnections(conf.getBinElement("forceHttpsConnection", false));  // force use HTTP or HTTPS connections

        if (conf.getBinElement("fileProgressEnabled", false)) {
            updater.enableFileProgress();
        }
        
        String ignoreList ;
        // ignorelist is split on semicolons, so "A;B" becomes [A, B]; an empty value leaves the
        // updater's ignore list untouched.
        if ( !(ignoreList = conf.getElement("ignorelist","")).isEmpty() ) {
            updater.setIgnoreTSLList(new ArrayList<>(Arrays.asList(ignoreList.split(";"))));
        }
        
        // The GUI is set up only when both class names were given; any failure is logged, and the
        // updater is still returned for main to run.
        if (!Util.isNullOrEmpty(this.guiApp) && !Util.isNullOrEmpty(this.updaterModel)) {
            try {
                RootUpdater.logger.info("Found GUI class path, try to instantiate");

                ClassLoader classLoader = RootUpdater.class.getClassLoader();

                // create Updater model instance
                Class updaterModelClass = classLoader.loadClass(this.updaterModel);
                // The first public constructor is used: the model class is built with no
                // arguments, and the GUI class with the model and a Runnable.
                Constructor updaterModelConstructor = updaterModelClass.getConstructors()[0];
                final RootUpdaterGUI gui = (RootUpdaterGUI) updaterModelConstructor.newInstance();
                updater.setGUI(gui);

                // start GUI
                Class guiAppClass = classLoader.loadClass(this.guiApp);
                Constructor guiAppConstructor = guiAppClass.getConstructors()[0];
                // The GUI class decides when to call this Runnable; it runs the update itself and
                // exits as soon as an update was performed.
                guiAppConstructor.newInstance(gui, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (updateIfNeeded(updater)) {
                                System.exit(0);
                            }
                        } catch (InterruptedException ex) {
                            RootUpdater.logger.error(ex.getMessage(), ex);
                        }
                        // Outside "AK" mode the process ends here when no update ran; in "AK" mode
                        // the GUI is shown and closed, and the process exits after a five-second
                        // pause.
                        if (mode == null || !mode.equals("AK")) {
                            System.exit(0);
                        }
                        gui.showGUI();
                        gui.closeGUI();
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                        }
                        System.exit(0);
                    }
                });
            } catch (Throwable e) {
                RootUpdater.logger.error(e.getMessage(), e);
            }
        }
        return updater;
    }

    /**
     * Returns false without starting anything when no update is needed. Otherwise it runs doUpdate
     * on a new thread, waits for it with join, pauses five seconds and returns true. The caller
     * therefore blocks for the whole update.
     */
    private boolean updateIfNeeded(final RootUpdater updater) throws InterruptedException {
        if (!updater.isUpdateNeeded()) {
            // no update needed
            return false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                updater.doUpdate();
            }
        });
        thread.start();
        thread.join();
        Thread.sleep(5000);
        return true;
    }
}
