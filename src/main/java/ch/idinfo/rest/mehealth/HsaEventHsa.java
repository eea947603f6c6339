/*
 * Holds the serial, session count and timestamp that HsaEvent reads from its nested HSA object.
 */
package ch.idinfo.rest.mehealth;

import com.fasterxml.jackson.annotation.JsonFormat;

import org.joda.time.DateTime;

/**
 * DTO pour Hsa Event Hsa
 */
public class HsaEventHsa {
    private String m_serial;
    /**
     * Primitive int, so an absent count reads as 0.
     */
    private int m_sessionCount;
    private DateTime m_timestamp;

    public String getSerial() {
        return m_serial;
    }

    public void setSerial(String m_serial) {
        this.m_serial = m_serial;
    }

    public int getSessionCount() {
        return m_sessionCount;
    }

    public void setSessionCount(int m_sessionCount) {
        this.m_sessionCount = m_sessionCount;
    }

    /**
     * Same pattern as the event timestamp, and it applies to both reading and writing.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ", shape = JsonFormat.Shape.STRING)
    public DateTime getTimestamp() {
        return m_timestamp;
    }

    public void setTimestamp(DateTime m_timestamp) {
        this.m_timestamp = m_timestamp;
    }
}
