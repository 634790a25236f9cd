package it.sellatec.vol.utils;

/**
 * Prefix for log lines naming the calling class and method, e.g. "[CRLUtils.getCdpUrls] ".
 */
public class I {

    public static String d() {
        return StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()
                .map(f -> "[" + f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "." + f.getMethodName() + "] ")
                .orElse(""));
    }
}
