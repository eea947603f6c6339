/*
 * Data holder for one stock movement. It records a movement type applied to an article, an
 * optional lot, a source store and an optional destination store, a quantity, a usage type, a
 * remark, photo bytes, an object id and a user code. Nullable references use wrapper types so that
 * a missing value can be told apart from zero. The int ids and the type read 0 when unset.
 */
package ch.idinfo.rest.stock;

public class RestObjMvtStock {
    private int m_id;
    private int m_dossierId;
    /**
     * Raw int code; this class defines no values for it.
     */
    private int m_type;
    private int m_articleId;
    /**
     * Null when no lot is given for the movement.
     */
    private Integer m_lotId;
    private int m_magasinId;
    /**
     * Null when no destination store is given. The source store, being an int, always holds a
     * number.
     */
    private Integer m_magasinDestinationId;
    /**
     * Stored exactly as given. No sign, range or unit check is applied here.
     */
    private double m_quantite;
    private Integer m_typeUtilisation;
    private String m_remarque;
    /**
     * The array is stored and returned by reference, so a caller that changes it after setPhoto or
     * getPhoto also changes this object's photo.
     */
    private byte[] m_photo;
    /**
     * Both trailing ids are nullable Integers and stay null unless set.
     */
    private Integer m_prOfIdentObjetId;
    private Integer m_codeUsrId;

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        this.m_id = id;
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        this.m_type = type;
    }

    public int getArticleId() {
        return m_articleId;
    }

    public void setArticleId(int articleId) {
        this.m_articleId = articleId;
    }

    public Integer getLotId() {
        return m_lotId;
    }

    public void setLotId(Integer lotId) {
        this.m_lotId = lotId;
    }

    public int getMagasinId() {
        return m_magasinId;
    }

    public void setMagasinId(int magasinId) {
        this.m_magasinId = magasinId;
    }

    public Integer getMagasinDestinationId() {
        return m_magasinDestinationId;
    }

    public void setMagasinDestinationId(Integer magasinDestinationId) {
        this.m_magasinDestinationId = magasinDestinationId;
    }

    public double getQuantite() {
        return m_quantite;
    }

    public void setQuantite(double quantite) {
        this.m_quantite = quantite;
    }

    public Integer getTypeUtilisation() {
        return m_typeUtilisation;
    }

    public void setTypeUtilisation(Integer typeUtilisation) {
        this.m_typeUtilisation = typeUtilisation;
    }

    public String getRemarque() {
        return m_remarque;
    }

    public void setRemarque(String remarque) {
        this.m_remarque = remarque;
    }

    public int getDossierId() {
        return m_dossierId;
    }

    public void setDossierId(int dossierId) {
        this.m_dossierId = dossierId;
    }

    public byte[] getPhoto() {
        return m_photo;
    }

    public void setPhoto(byte[] photo) {
        this.m_photo = photo;
    }

    public Integer getPrOfIdentObjetId() {
        return m_prOfIdentObjetId;
    }

    public void setPrOfIdentObjetId(Integer prOfIdentObjetId) {
        this.m_prOfIdentObjetId = prOfIdentObjetId;
    }

    public Integer getCodeUsrId() {
        return m_codeUsrId;
    }

    public void setCodeUsrId(Integer codeUsrId) {
        this.m_codeUsrId = codeUsrId;
    }
}
