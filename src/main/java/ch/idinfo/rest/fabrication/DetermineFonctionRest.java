package ch.idinfo.rest.fabrication;

/**
 * Informations relatives a une demande de détermination de la fonction d'un timbrage
 */
public class DetermineFonctionRest {

  /**
   * Le code du terminal de saisie CI associé au timbrage.
   */
  public String m_codeTerminalSaisieCi;

  /**
   * Le dernier timbrage enregistré
   */
  public TimbrageProd m_lastTimbrage;

  /**
   * La phase sous laquelle la fonction sera éventuellement posée
   */
  public Integer m_typePhaseId;

  /**
   * The fields above are public, so they can also be written directly without going through these
   * setters.
   */
  public String getCodeTerminalSaisieCi() {
    return m_codeTerminalSaisieCi;
  }

  public void setCodeTerminalSaisieCi(String codeTerminalSaisieCi) {
    m_codeTerminalSaisieCi = codeTerminalSaisieCi;
  }

  public TimbrageProd getLastTimbrage() {
    return m_lastTimbrage;
  }

  public void setLastTimbrage(TimbrageProd lastTimbrage) {
    m_lastTimbrage = lastTimbrage;
  }

  /**
   * Returns null when no phase was given, so callers must check it before unboxing.
   */
  public Integer getTypePhaseId() {
    return m_typePhaseId;
  }

  public void setTypePhaseId(Integer typePhaseId) {
    m_typePhaseId = typePhaseId;
  }

}
