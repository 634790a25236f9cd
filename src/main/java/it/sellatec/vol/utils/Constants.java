package it.sellatec.vol.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Constants {

    /** Name of the logger shared by the whole library. */
    public static final String CAPI_LOGGER_NAME = "it.sellatec.ellips.capi";

    /** Zone in which dates are shown and parsed unless the config's timeZone says otherwise. */
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Rome");

    /**
     * Date of the AgID determination 121/2019 (17 May 2019, 00:00 Italian time): its digest and
     * key-length recommendations apply to certificates issued after it.
     */
    public static final Date DPCM_AGID_121_2019;

    public static final String SHA1 = "SHA-1";
    public static final String SHA256 = "SHA-256";

    static {
        Calendar calendar = new GregorianCalendar(DEFAULT_TIMEZONE);
        calendar.clear();
        calendar.set(2019, Calendar.MAY, 17);
        DPCM_AGID_121_2019 = calendar.getTime();
    }
}
