/*
 * Pairs an int id with an error message string. It has no behaviour beyond its accessors.
 */
package ch.idinfo.rest.stock;

public class RestObjMvtStockError {
    private int m_id;
    private String m_error;

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        this.m_id = id;
    }

    public String getError() {
        return m_error;
    }

    public void setError(String error) {
        this.m_error = error;
    }
}
