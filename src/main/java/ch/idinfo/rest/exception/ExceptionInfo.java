package ch.idinfo.rest.exception;

/**
 * Informations sur une exception : sa classe et son message.
 */
public class ExceptionInfo {

  /**
   * The exception class is held as a plain string and is never resolved to a Class here.
   */
  private String m_exception;

  private String m_message;

  public String getException() {
    return m_exception;
  }

  public void setException(String exception) {
    m_exception = exception;
  }

  public String getMessage() {
    return m_message;
  }

  public void setMessage(String message) {
    m_message = message;
  }

}
