/*
 * Describes an article prepared for a stock movement. It holds a reference, a description, a unit
 * abbreviation, a barcode, a mode, the available lots, a default location id, an object id and two
 * order strings. It satisfies ISyncable by reporting the article id as its id, so there is no
 * separate id field. getObjetCodeBarres derives a barcode string from the object id.
 */
package ch.idinfo.rest.stock;

import ch.idinfo.rest.ISyncable;

import java.util.List;

import org.joda.time.DateTime;

public class RestObjMvtStockPreparation implements ISyncable {
    /**
     * These are the intended values for m_mode. setMode does not check that its argument is one of
     * these three.
     */
    public static final int MODE_PAS_GERE = 0;
    public static final int MODE_GERE = 1;
    public static final int MODE_PAR_LOT = 2;

    private int m_articleId;
    private String m_ref1;
    private DateTime m_dateMutation;
    private String m_description;
    private String m_uniteAbr;
    /**
     * The single lot id is independent of m_lots. Nothing checks that it appears in that list.
     */
    private Integer m_lotId;
    private String m_codeBarres;
    /**
     * Reads 0 when unset, which equals MODE_PAS_GERE.
     */
    private int m_mode;
    /**
     * Held by reference and may be null. Changes to the list made after setLots or getLots are
     * visible here.
     */
    private List<RestObjLot> m_lots;
    private Integer m_magCasDefId;
    private Integer m_prOfIdentObjetId;
    private String m_ofAsString;
    private String m_ofDetailAsString;

    public int getArticleId() {
        return m_articleId;
    }

    public void setArticleId(int articleId) {
        this.m_articleId = articleId;
    }

    /**
     * Returns the article id, so setArticleId also changes the sync id. Two preparations for the
     * same article report the same id.
     */
    @Override
    public int getId() {
        return getArticleId();
    }

    public Integer getLotId() {
        return m_lotId;
    }

    public void setLotId(Integer lotId) {
        this.m_lotId = lotId;
    }

    @Override
    public DateTime getDateMutation() {
        return m_dateMutation;
    }

    @Override
    public void setDateMutation(DateTime dateMutation) {
        this.m_dateMutation = dateMutation;
    }

    public String getRef1() {
        return m_ref1;
    }

    public void setRef1(String ref1) {
        this.m_ref1 = ref1;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        this.m_description = description;
    }

    public String getUniteAbr() {
        return m_uniteAbr;
    }

    public void setUniteAbr(String uniteAbr) {
        this.m_uniteAbr = uniteAbr;
    }

    public int getMode() {
        return m_mode;
    }

    public void setMode(int mode) {
        this.m_mode = mode;
    }

    public String getCodeBarres() {
        return m_codeBarres;
    }

    public void setCodeBarres(String codeBarres) {
        m_codeBarres = codeBarres;
    }

    public List<RestObjLot> getLots() {
        return m_lots;
    }

    public void setLots(List<RestObjLot> lots) {
        m_lots = lots;
    }

    public Integer getMagCasDefId() {
        return m_magCasDefId;
    }

    public void setMagCasDefId(Integer magCasDefId) {
        this.m_magCasDefId = magCasDefId;
    }

    public Integer getPrOfIdentObjetId() {
        return m_prOfIdentObjetId;
    }

    public void setPrOfIdentObjetId(Integer prOfIdentObjetId) {
        this.m_prOfIdentObjetId = prOfIdentObjetId;
    }

    public String getOfAsString() {
        return m_ofAsString;
    }

    public void setOfAsString(String ofAsString) {
        this.m_ofAsString = ofAsString;
    }

    public String getOfDetailAsString() {
        return m_ofDetailAsString;
    }

    public void setOfDetailAsString(String ofDetailAsString) {
        this.m_ofDetailAsString = ofDetailAsString;
    }

    /**
     * Returns the object id as decimal text, for example 42 gives "42". It returns null instead of
     * calling toString on a null Integer when no object id is set.
     */
    public String getObjetCodeBarres() {
        if (getPrOfIdentObjetId() == null)
            return null;
        else
            return getPrOfIdentObjetId().toString();
    }
}
