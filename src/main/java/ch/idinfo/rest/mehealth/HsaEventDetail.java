/*
 * Holds one measured value with its unit and type; the value is a primitive double, so a missing
 * value reads as 0.0 and cannot be told apart from a real zero.
 */
package ch.idinfo.rest.mehealth;

/**
 * DTO pour une valeur d'une prise de mesure Hsa Companion
 */
public class HsaEventDetail {

    private double     m_value;
    private String      m_unit;
    private String      m_type;

    public double getValue() {
        return m_value;
    }

    public void setValue(double m_value) {
        this.m_value = m_value;
    }

    public String getUnit() {
        return m_unit;
    }

    public void setUnit(String m_unit) {
        this.m_unit = m_unit;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String m_type) {
        this.m_type = m_type;
    }
}
