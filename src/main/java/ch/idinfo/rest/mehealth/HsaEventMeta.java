package ch.idinfo.rest.mehealth;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * DTO pour Hsa Event Meta. No key of it is read by the app, so every key is kept as it arrives and
 * written back unchanged.
 */
public class HsaEventMeta {
    private final Map<String, Object> m_properties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return m_properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        m_properties.put(name, value);
    }
}
