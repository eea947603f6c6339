/*
 * Mutable holder for a label: an int id that reads 0 until set, plus the nom, description and
 * refIcone strings. Each is stored and returned unchanged by its accessors.
 */
package ch.idinfo.rest.planif;

public class Label {
    private int id;
    private String nom;
    private String description;
    private String refIcone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRrefIcone() {
        return refIcone;
    }

    public void setRrefIcone(String refIcone) {
        this.refIcone = refIcone;
    }
}
