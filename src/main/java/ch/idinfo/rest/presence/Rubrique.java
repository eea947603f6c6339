/*
 * Plain holder for a rubrique: an int id and the codeTerminal, label and picture strings. Each is
 * stored and returned unchanged by its accessor pair.
 */
package ch.idinfo.rest.presence;

public class Rubrique {
    private int id;
    private String codeTerminal;
    private String label;
    private String picture;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCodeTerminal() {
        return codeTerminal;
    }

    public void setCodeTerminal(String codeTerminal) {
        this.codeTerminal = codeTerminal;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
