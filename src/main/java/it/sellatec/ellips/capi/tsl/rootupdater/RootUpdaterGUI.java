package it.sellatec.ellips.capi.tsl.rootupdater;

/**
 * Optional user interface of a RootUpdater. The launcher creates the implementation by class
 * name (-updaterModel).
 */
public interface RootUpdaterGUI {

    void showGUI();

    void closeGUI();
}
