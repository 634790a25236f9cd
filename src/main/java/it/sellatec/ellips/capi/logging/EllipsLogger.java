package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;

/**
 * The library's logger type: an slf4j Logger.
 */
public interface EllipsLogger extends Logger {
}
