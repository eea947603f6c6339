/*
 * Plain bean of five strings with no Jackson annotations, so its JSON keys are the bean names
 * kind, id, address, name and type. Every field starts null, a key left out of the input stays
 * null, and setters store values without checks.
 */
package ch.idinfo.rest.mehealth;

/**
 * DTO pour Hsa Event Device
 */
public class HsaEventDevice {
    private String m_kind;
    private String m_id;
    private String m_address;
    private String m_name;
    private String m_type;

    public String getKind() {
        return m_kind;
    }

    public void setKind(String m_kind) {
        this.m_kind = m_kind;
    }

    public String getId() {
        return m_id;
    }

    public void setId(String m_id) {
        this.m_id = m_id;
    }

    public String getAddress() {
        return m_address;
    }

    public void setAddress(String m_address) {
        this.m_address = m_address;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String m_name) {
        this.m_name = m_name;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String m_type) {
        this.m_type = m_type;
    }
}
