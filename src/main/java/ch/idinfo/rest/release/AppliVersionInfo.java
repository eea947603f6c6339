/*
 * Plain data holder for one application version: a number, a remark, release type and phase
 * strings, three calendar dates and a deprecated flag. It has no logic. Getters and setters expose
 * each field directly, and nothing checks that the dates are present or in order. Joda LocalDate
 * carries no time of day or zone.
 */
package ch.idinfo.rest.release;

import org.joda.time.LocalDate;

public class AppliVersionInfo {
    private String m_numero;
    private String m_remarque;
    /**
     * Type and phase are free strings. This class defines no allowed values.
     */
    private String m_typeReleaseCi;
    private String m_phaseReleaseCi;
    /**
     * May stay null. Nothing orders the deadline, release and end-of-life dates against one
     * another.
     */
    private LocalDate m_developmentDeadline;
    private LocalDate m_releaseDate;
    private LocalDate m_endOfLifeDate;
    /**
     * Primitive boolean, so a version is not deprecated unless setDeprecie(true) is called.
     */
    private boolean m_deprecie;

    public String getNumero() {
        return m_numero;
    }

    public void setNumero(String numero) {
        this.m_numero = numero;
    }

    public String getRemarque() {
        return m_remarque;
    }

    public void setRemarque(String remarque) {
        this.m_remarque = remarque;
    }

    public String getTypeReleaseCi() {
        return m_typeReleaseCi;
    }

    public void setTypeReleaseCi(String typeReleaseCi) {
        this.m_typeReleaseCi = typeReleaseCi;
    }

    public String getPhaseReleaseCi() {
        return m_phaseReleaseCi;
    }

    public void setPhaseReleaseCi(String phaseReleaseCi) {
        this.m_phaseReleaseCi = phaseReleaseCi;
    }

    public LocalDate getDevelopmentDeadline() {
        return m_developmentDeadline;
    }

    public void setDevelopmentDeadline(LocalDate developmentDeadline) {
        this.m_developmentDeadline = developmentDeadline;
    }

    public LocalDate getReleaseDate() {
        return m_releaseDate;
    }

    public void setReleaseDate(LocalDate releaseDate) {
        this.m_releaseDate = releaseDate;
    }

    public LocalDate getEndOfLifeDate() {
        return m_endOfLifeDate;
    }

    public void setEndOfLifeDate(LocalDate endOfLifeDate) {
        this.m_endOfLifeDate = endOfLifeDate;
    }

    public boolean isDeprecie() {
        return m_deprecie;
    }

    public void setDeprecie(boolean deprecie) {
        this.m_deprecie = deprecie;
    }
}
