package it.sellatec.ellips.capi.tsl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Groups of trusted-list service statuses (ETSI TS 119 612 and TS 102 231 "Svcstatus" URIs).
 * A status is matched by the last segment of its URI, so both URI forms are recognised.
 */
public final class TSLStatus {

    public enum StatusGroup {
        /** The service was withdrawn, revoked or deprecated. */
        UNTRUSTED("withdrawn", "supervisionrevoked", "accreditationrevoked", "deprecatedatnationallevel", "deprecatedbynationallaw"),
        /** The service ceased. */
        REMOVED("supervisionceased", "accreditationceased");

        private final Set<String> statuses;

        StatusGroup(String... statuses) {
            this.statuses = new HashSet<>(Arrays.asList(statuses));
        }
    }

    private TSLStatus() {
    }

    /**
     * Returns false for a null status.
     */
    public static boolean isStatusIn(StatusGroup group, String status) {
        if (status == null) {
            return false;
        }
        String name = status.substring(status.lastIndexOf('/') + 1).trim().toLowerCase(Locale.ROOT);
        return group.statuses.contains(name);
    }
}
