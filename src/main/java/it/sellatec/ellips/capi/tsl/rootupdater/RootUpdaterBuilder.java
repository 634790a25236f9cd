package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.validator.ValidatorConfig;

/**
 * Entry point for building a RootUpdater for one home folder, either from a ValidatorConfig or
 * from explicit settings.
 */
public class RootUpdaterBuilder {

    private final String homeFolder;

    private RootUpdaterBuilder(String homeFolder) {
        this.homeFolder = homeFolder;
    }

    public static RootUpdaterBuilder get(String homeFolder) {
        return new RootUpdaterBuilder(homeFolder);
    }

    public RootUpdaterWithConfigBuilder withConfig(ValidatorConfig config) {
        return new RootUpdaterWithConfigBuilder(homeFolder, config);
    }

    public RootUpdaterNoConfigBuilder withoutConfig(String cacheFolder) {
        return new RootUpdaterNoConfigBuilder(homeFolder, cacheFolder);
    }
}
