/*
 * Bean that Jackson reads and writes through its getters and setters, covering several
 * measurements plus who and what took them. Each measurement is an HsaEventDetail, while META, HSA
 * and DEVICE hold nested objects. Renamed JSON keys are declared on both the getter and the
 * setter, so reading and writing use the same key.
 */
package ch.idinfo.rest.mehealth;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/**
 * DTO qui contient toutes les données d'une prise de mesure Hsa
 * companion
 */
public class HsaEvent {

    private HsaEventDetail     m_systolic;
    private HsaEventDetail     m_diastolic;
    private HsaEventDetail     m_pulseRate;
    private HsaEventDetail     m_temperature;
    private HsaEventDetail     m_weight;
    private DateTime    m_timestamp;
    private String      m_userId;
    private String      m_id;
    private HsaEventMeta m_meta;
    private HsaEventHsa m_hsa;
    private HsaEventDevice m_device;


    /**
     * Only the five measurement getters drop null values on output; the other properties follow
     * the mapper's default, since the class sets no inclusion rule.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public HsaEventDetail getSystolic() {
        return m_systolic;
    }

    public void setSystolic(HsaEventDetail m_systolic) {
        this.m_systolic = m_systolic;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public HsaEventDetail getDiastolic() {
        return m_diastolic;
    }

    public void setDiastolic(HsaEventDetail m_diastolic) {
        this.m_diastolic = m_diastolic;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "pulse_rate")
    public HsaEventDetail getPulseRate() {
        return m_pulseRate;
    }

    @JsonProperty(value = "pulse_rate")
    public void setPulseRate(HsaEventDetail m_pulseRate) {
        this.m_pulseRate = m_pulseRate;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public HsaEventDetail getTemperature() {
        return m_temperature;
    }

    public void setTemperature(HsaEventDetail m_temperature) {
        this.m_temperature = m_temperature;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public HsaEventDetail getWeight() {
        return m_weight;
    }

    public void setWeight(HsaEventDetail m_weight) {
        this.m_weight = m_weight;
    }

    /**
     * Jackson applies this format to the whole property, so the setter parses the same pattern: a
     * four-digit year and milliseconds, with Z, which in Joda writes the offset without a colon,
     * such as +0100.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ", shape = JsonFormat.Shape.STRING)
    public DateTime getTimestamp() {
        return m_timestamp;
    }

    public void setTimestamp(DateTime m_timestamp) {
        this.m_timestamp = m_timestamp;
    }

    @JsonProperty(value = "user_id")
    public String getUserId() {
        return m_userId;
    }

    @JsonProperty(value = "user_id")
    public void setUserId(String m_userId) {
        this.m_userId = m_userId;
    }

    /**
     * Maps the JSON key _id, which bean naming could not produce from getId alone.
     */
    @JsonProperty(value = "_id")
    public String getId() {
        return m_id;
    }

    @JsonProperty(value = "_id")
    public void setId(String m_id) {
        this.m_id = m_id;
    }

    /**
     * These upper-case keys need explicit names because bean naming would yield meta, hsa and
     * device.
     */
    @JsonProperty(value = "META")
    public HsaEventMeta getMeta() {
        return m_meta;
    }

    @JsonProperty(value = "META")
    public void setMeta(HsaEventMeta m_meta) {
        this.m_meta = m_meta;
    }

    @JsonProperty(value = "HSA")
    public HsaEventHsa getHsa() {
        return m_hsa;
    }

    @JsonProperty(value = "HSA")
    public void setHsa(HsaEventHsa m_hsa) {
        this.m_hsa = m_hsa;
    }

    @JsonProperty(value = "DEVICE")
    public HsaEventDevice getDevice() {
        return m_device;
    }

    @JsonProperty(value = "DEVICE")
    public void setDevice(HsaEventDevice m_device) {
        this.m_device = m_device;
    }
}
