/*
 * Finds SignatureParserBuilder implementations through ServiceLoader, sorts them by their
 * ParserBuilderOrder annotation and offers them in turn to an input until one yields a usable
 * parser. The list is loaded on the first findParser call and is shared by all later callers. A
 * builder returns null to decline an input. A parser flagged invalidFormat is kept only as a
 * fallback while later builders are still tried.
 */
package zalmeno.validator.parser;

import zalmeno.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

public abstract class SignatureParserBuilder implements Comparable<SignatureParserBuilder> {

    /**
     * Volatile so findParser can read it without locking; loadBuilders assigns it only once the
     * list is filled and sorted.
     */
    private static volatile List<SignatureParserBuilder> builders = null;
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    public abstract SignatureParser build(InputHandler input);
    
    private static synchronized void loadBuilders()
    {
        // An empty list would be reloaded here, but findParser calls this only while the field is
        // null, so a load that found no providers stays empty.
        if (builders == null || builders.isEmpty()) {
            // filled apart and published whole, so findParser never sees a list being filled
            List<SignatureParserBuilder> loaded = new LinkedList<SignatureParserBuilder>();
            ServiceLoader<SignatureParserBuilder> sl = ServiceLoader.load(SignatureParserBuilder.class, SignatureParserBuilder.class.getClassLoader());
            Iterator<SignatureParserBuilder> it = sl.iterator();
            while (it.hasNext()) {
                loaded.add(it.next());
            }
            try {
                // A sort failure is only logged; the list is still published in the order it
                // reached.
                Collections.sort(loaded);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            builders = loaded;
        }
    }

    public static final SignatureParser findParser(InputHandler input) {
        if (builders == null) {
            loadBuilders();
        }
        SignatureParser sp = null;
        // The first non-null parser that is not invalidFormat ends the search. Otherwise the last
        // non-null parser seen is returned, or null if every builder declined.
        for (Iterator<SignatureParserBuilder> it = builders.iterator(); it.hasNext();) {
            SignatureParserBuilder builder = it.next();
            SignatureParser parser = builder.build(input);
            if (parser != null) {
                sp = parser;
                if (!sp.isInvalidFormat())
                    break;
            }
        }
        return sp;
    }

    @Override
    public int compareTo(SignatureParserBuilder o) {
                
        // Builders without the annotation count as order 100. Example: an order-2 builder against
        // an unannotated one gives 2 - 100 = -98, so the order-2 builder sorts first. Equal orders
        // keep ServiceLoader order, because Collections.sort is stable.
        return (retrieveOrderAnnotation(this) == null ? 100 : retrieveOrderAnnotation(this).order()) - 
                (retrieveOrderAnnotation(o) == null ? 100 : retrieveOrderAnnotation(o).order());
    }

    public static ParserBuilderOrder  retrieveOrderAnnotation(SignatureParserBuilder spb) {
        if(spb.getClass().getAnnotations().length > 0) {
            for (Annotation a : spb.getClass().getAnnotations()) {
                if (a instanceof ParserBuilderOrder) {
                    return (ParserBuilderOrder) a;
                }
            }
        }
        return null;
    }
}
