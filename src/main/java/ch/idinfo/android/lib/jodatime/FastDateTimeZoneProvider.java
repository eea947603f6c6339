/*
 * Supplies Joda-Time zones that delegate offset lookups to java.util.TimeZone. getZone maps a null
 * id or "UTC" to DateTimeZone.UTC and wraps the JDK zone for any other id in JdkDateTimeZone. The
 * set of ids is read once from the JDK when the class loads. The wrapped zones ask the JDK for the
 * offset at each instant, but they declare themselves fixed, with no transitions and no name key.
 */
package ch.idinfo.android.lib.jodatime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

/**
 * Fast {@link DateTimeZone} provider backed by {@link TimeZone}. The zones it returns report
 * themselves as fixed and have no transitions.
 */
public class FastDateTimeZoneProvider implements Provider {

    /**
     * Filled once in the static block and returned as is by getAvailableIDs, so every caller
     * shares this one mutable set.
     */
    public static final Set<String> AVAILABLE_IDS = new HashSet<>();

    static {
        AVAILABLE_IDS.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null || "UTC".equals(id)) {
            return DateTimeZone.UTC;
        }

        // For an id the JDK does not recognise, getTimeZone returns a GMT zone rather than
        // failing.
        final TimeZone jdkTz = TimeZone.getTimeZone(id);
        if (jdkTz == null) {
            return DateTimeZone.UTC;
        }

        return new JdkDateTimeZone(jdkTz);
    }

    @Override
    public Set<String> getAvailableIDs() {
        return AVAILABLE_IDS;
    }

    public static class JdkDateTimeZone extends DateTimeZone {

        private final TimeZone mJdkTz;

        protected JdkDateTimeZone(TimeZone jdkTz) {
            super(jdkTz.getID());
            mJdkTz = jdkTz;
        }

        @Override
        public String getNameKey(long instant) {
            // No name key
            return null;
        }

        @Override
        public int getOffset(long instant) {
            // Includes daylight saving: this is the JDK offset in milliseconds for that very
            // instant.
            return mJdkTz.getOffset(instant);
        }

        @Override
        public int getStandardOffset(long instant) {
            // The raw offset is the same for every instant, so daylight saving is left out here.
            return mJdkTz.getRawOffset();
        }

        @Override
        public boolean isFixed() {
            return true;
        }

        @Override
        public long nextTransition(long instant) {
            return instant;
        }

        @Override
        public long previousTransition(long instant) {
            return instant;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof JdkDateTimeZone) {
                final JdkDateTimeZone jtz = (JdkDateTimeZone) object;
                return mJdkTz.equals(jtz.mJdkTz);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mJdkTz.hashCode();
        }

    }

}
