package it.sellatec.ellips.capi.core.msg;

import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Texts of one language, read from messages_&lt;language&gt;.properties beside this class (key = message
 * code). A code missing there gets the message's default text. Apostrophes in the texts are plain
 * characters; {0}, {1}... are the arguments, and Date arguments are shown as
 * "dd/MM/yyyy HH:mm:ss zzz" in the default time zone.
 */
public class MessageFactory {

    private final Properties texts = new Properties();
    private final Locale locale;

    public MessageFactory(LanguagesCode lang) throws VolException {
        String resource = "messages_" + lang.name().toLowerCase() + ".properties";
        this.locale = new Locale(lang.name().toLowerCase());
        try (InputStream in = MessageFactory.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new VolException("Message file not found: " + resource);
            }
            this.texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new VolException("Unable to read message file " + resource, e);
        }
    }

    public String getMessage(ZalmenoMessage message, Object... args) {
        return format(this.texts.getProperty(message.getCode(), message.getDefaultMessage()), this.locale, args);
    }

    static String format(String text, Locale locale, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        Object[] shown = args.clone();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
                dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);
                shown[i] = dateFormat.format((Date) shown[i]);
            }
        }
        return new MessageFormat(text.replace("'", "''"), locale).format(shown);
    }
}
