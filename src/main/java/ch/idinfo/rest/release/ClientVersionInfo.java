/*
 * Plain data holder pairing one client's name and number with the version strings it reports for
 * application, OS, database and patch level. All six fields are strings with no parsing or
 * validation, and each is null until set.
 */
package ch.idinfo.rest.release;

public class ClientVersionInfo {
    private String m_verAppli;
    private String m_verOs;
    private String m_verDb;
    private String m_verPatch;
    private String m_nomClient;
    /**
     * Kept as a String, so client numbers with leading zeros or letters keep their exact form.
     */
    private String m_noClient;

    public String getNomClient() {
        return m_nomClient;
    }

    public void setNomClient(String nomClient) {
        this.m_nomClient = nomClient;
    }

    public String getNoClient() {
        return m_noClient;
    }

    public void setNoClient(String noClient) {
        this.m_noClient = noClient;
    }

    public String getVerAppli() {
        return m_verAppli;
    }

    public void setVerAppli(String verAppli) {
        this.m_verAppli = verAppli;
    }

    public String getVerPatch() {
        return m_verPatch;
    }

    public void setVerPatch(String verPatch) {
        this.m_verPatch = verPatch;
    }

    public String getVerDb() {
        return m_verDb;
    }

    public void setVerDb(String verDb) {
        this.m_verDb = verDb;
    }

    public String getVerOs() {
        return m_verOs;
    }

    public void setVerOs(String verOs) {
        this.m_verOs = verOs;
    }
}
