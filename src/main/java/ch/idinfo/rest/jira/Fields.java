/*
 * Maps a JSON object of named fields onto public fields that Jackson binds directly, using sibling
 * classes for known nested objects and Object for loosely typed ones. Keys that match no field go
 * through the any-setter into a map and come back out through the any-getter, so a read followed
 * by a write keeps them. On output, null fields are skipped and the listed keys are written in the
 * declared order.
 */
package ch.idinfo.rest.jira;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nulls are skipped, but the list fields start as empty lists, so they are written as [] unless a
 * caller sets them to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"statuscategorychangedate", "issuetype", "timespent", "project", "fixVersions", "aggregatetimespent", "resolution", "resolutiondate", "workratio", "issuerestriction", "lastViewed", "watches", "created", "priority", "labels", "aggregatetimeoriginalestimate", "timeestimate", "versions", "issuelinks", "assignee", "updated", "status", "components", "timeoriginalestimate", "description", "timetracking", "security", "attachment", "aggregatetimeestimate", "summary", "creator", "subtasks", "reporter", "aggregateprogress", "environment", "duedate", "progress", "votes", "customfield_10020"})
public class Fields {

    @JsonProperty("statuscategorychangedate")
    public String statuscategorychangedate;
    @JsonProperty("issuetype")
    public Issuetype issuetype;
    // This and the other Object fields hold whatever Jackson builds for the JSON value, such as
    // null, a number, a string, a map or a list, so check the runtime type before casting.
    @JsonProperty("timespent")
    public Object timespent;
    @JsonProperty("project")
    public Project project;
    @JsonProperty("fixVersions")
    public List<Object> fixVersions = new ArrayList<Object>();
    @JsonProperty("aggregatetimespent")
    public Object aggregatetimespent;
    @JsonProperty("resolution")
    public Object resolution;
    @JsonProperty("resolutiondate")
    public Object resolutiondate;
    @JsonProperty("workratio")
    public Integer workratio;
    @JsonProperty("issuerestriction")
    public Issuerestriction issuerestriction;
    @JsonProperty("lastViewed")
    public String lastViewed;
    @JsonProperty("watches")
    public Watches watches;
    @JsonProperty("created")
    public String created;
    @JsonProperty("priority")
    public Priority priority;
    @JsonProperty("labels")
    public List<String> labels = new ArrayList<String>();
    @JsonProperty("aggregatetimeoriginalestimate")
    public Object aggregatetimeoriginalestimate;
    @JsonProperty("timeestimate")
    public Object timeestimate;
    @JsonProperty("versions")
    public List<Object> versions = new ArrayList<Object>();
    @JsonProperty("issuelinks")
    public List<Object> issuelinks = new ArrayList<Object>();
    @JsonProperty("assignee")
    public Assignee assignee;
    @JsonProperty("updated")
    public String updated;
    @JsonProperty("status")
    public Status status;
    @JsonProperty("components")
    public List<Object> components = new ArrayList<Object>();
    @JsonProperty("timeoriginalestimate")
    public Object timeoriginalestimate;
    @JsonProperty("description")
    public String description;
    @JsonProperty("timetracking")
    public Timetracking timetracking;
    @JsonProperty("security")
    public Object security;
    @JsonProperty("attachment")
    public List<Attachment> attachment = new ArrayList<Attachment>();
    @JsonProperty("aggregatetimeestimate")
    public Object aggregatetimeestimate;
    @JsonProperty("summary")
    public String summary;
    @JsonProperty("creator")
    public Creator creator;
    @JsonProperty("subtasks")
    public List<Object> subtasks = new ArrayList<Object>();
    @JsonProperty("reporter")
    public Reporter reporter;
    @JsonProperty("aggregateprogress")
    public Aggregateprogress aggregateprogress;
    @JsonProperty("environment")
    public Object environment;
    @JsonProperty("duedate")
    public Object duedate;
    @JsonProperty("progress")
    public Progress progress;
    @JsonProperty("votes")
    public Votes votes;
    // The field keeps the raw JSON key as its name; its entries are bound to Sprint rather than
    // left as maps.
    @JsonProperty("customfield_10020")
    public List<Sprint> customfield_10020 = new ArrayList<Sprint>();
    // Holds each key that matches no declared field; it is ignored as a property so it is not
    // written under its own name. A repeated key keeps the last value.
    @JsonIgnore
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Returns the map itself, not a copy, so entries a caller adds are written as top-level keys
    // on the next serialization.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
