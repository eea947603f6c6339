/*
 * An ISyncable record of a timbrage with a local id, an optional server id, dateMutation, an int
 * status, terminal and badge reference strings, the dateHeureSaisie instant and a fonction id. It
 * can be built empty and filled through setters, or built in one call that sets all eight fields
 * in order.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class TimbragePres implements ISyncable {
    private int id;
    /**
     * Boxed, so it may be null, while id always holds an int.
     */
    private Integer idServer;
    private DateTime dateMutation;
    /**
     * No named status values exist in this class, and setStatus accepts any int.
     */
    private int status;
    private String refTerminalSaisie;
    private DateTime dateHeureSaisie;
    private String refBadge;
    private int fonctionId;

    /**
     * Leaves every object field null and the int fields 0, ready to be filled through setters.
     */
    public TimbragePres() {
    }

    /**
     * Assigns each argument to the field of the same name, with no checks. Argument order matters:
     * id, status and fonctionId are all ints, so swapping two of them still compiles.
     */
    public TimbragePres(int id, Integer idServer, DateTime dateMutation, int status, String refTerminalSaisie, DateTime dateHeureSaisie, String refBadge, int fonctionId) {
        this.id = id;
        this.idServer = idServer;
        this.dateMutation = dateMutation;
        this.status = status;
        this.refTerminalSaisie = refTerminalSaisie;
        this.dateHeureSaisie = dateHeureSaisie;
        this.refBadge = refBadge;
        this.fonctionId = fonctionId;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getIdServer() {
        return idServer;
    }

    public void setIdServer(Integer idServer) {
        this.idServer = idServer;
    }

    @Override
    public DateTime getDateMutation() {
        return dateMutation;
    }

    @Override
    public void setDateMutation(DateTime dateMutation) {
        this.dateMutation = dateMutation;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRefTerminalSaisie() {
        return refTerminalSaisie;
    }

    public void setRefTerminalSaisie(String refTerminalSaisie) {
        this.refTerminalSaisie = refTerminalSaisie;
    }

    public DateTime getDateHeureSaisie() {
        return dateHeureSaisie;
    }

    public void setDateHeureSaisie(DateTime dateHeureSaisie) {
        this.dateHeureSaisie = dateHeureSaisie;
    }

    public String getRefBadge() {
        return refBadge;
    }

    public void setRefBadge(String refBadge) {
        this.refBadge = refBadge;
    }

    public int getFonctionId() {
        return fonctionId;
    }

    public void setFonctionId(int fonctionId) {
        this.fonctionId = fonctionId;
    }
}
