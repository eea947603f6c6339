/*
 * Represents one lot with a number and a label, plus the id and mutation date required by
 * ISyncable. The lot number doubles as its barcode, so there is no separate barcode field to keep
 * in sync.
 */
package ch.idinfo.rest.stock;

import ch.idinfo.rest.ISyncable;

import org.joda.time.DateTime;

public class RestObjLot implements ISyncable {
    private int m_id;
    private DateTime m_dateMutation;
    private String m_numero;
    private String m_libelle;

    @Override
    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }

    @Override
    public DateTime getDateMutation() {
        return m_dateMutation;
    }

    @Override
    public void setDateMutation(DateTime dateMutation) {
        this.m_dateMutation = dateMutation;
    }

    public String getNumero() {
        return m_numero;
    }

    public void setNumero(String numero) {
        this.m_numero = numero;
    }

    public String getLibelle() {
        return m_libelle;
    }

    public void setLibelle(String libelle) {
        this.m_libelle = libelle;
    }

    /**
     * Returns the lot number unchanged. It is null when no number was set, and it changes whenever
     * setNumero is called.
     */
    public String getCodeBarres() {
        return getNumero();
    }
}
