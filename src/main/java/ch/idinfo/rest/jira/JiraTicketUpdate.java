/*
 * Binds the top level of an event notification: event metadata, the acting user, the issue and its
 * changelog, each in its own sibling type. Unknown top-level keys are kept in a map by the
 * any-setter and written back by the any-getter, and null fields are left out on output.
 */
package ch.idinfo.rest.jira;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"timestamp", "webhookEvent", "issue_event_type_name", "user", "issue", "changelog"})
public class JiraTicketUpdate {
    // Boxed Long, so an absent timestamp stays null and is omitted rather than written as 0.
    @JsonProperty("timestamp")
    public Long timestamp;
    @JsonProperty("webhookEvent")
    public String webhookEvent;
    @JsonProperty("issue_event_type_name")
    public String issueEventTypeName;
    @JsonProperty("user")
    public User user;
    @JsonProperty("issue")
    public Issue issue;
    @JsonProperty("changelog")
    public Changelog changelog;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
