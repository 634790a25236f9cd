package it.sellatec.ellips.capi.tsl.rootupdater;

/**
 * Optional user interface of a RootUpdater. The launcher creates the implementation by class
 * name (-updaterModel).
 */
public interface RootUpdaterGUI {

    void showGUI();

    void closeGUI();

    /**
     * Progress of an update, from 0 to 100, with what the updater is doing.
     */
    void setProgress(int percent, String message);
}
