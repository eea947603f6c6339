package ch.idinfo.rest.validation;

/**
 * Représente un message de validation
 */
public class ValidationMessage
{
    /**
     * The declared order ERROR, WARNING, INFO, OK fixes ordinal() and compareTo(), so reordering
     * changes any code that compares severities.
     */
    public enum Severity
    {
        ERROR,
        WARNING,
        INFO,
        OK
    }

    public ValidationMessage()
    {
    }

    /** Sévérité du message : error, warning, info, ok */
    private Severity m_severity;

    /**
     * Null until set. A null severity never equals the value passed to hasSeverity.
     */
    public Severity getSeverity()
    {
        return m_severity;
    }

    public void setSeverity( Severity severity )
    {
        m_severity = severity;
    }

    /** Description du message */
    private String m_text;

    public String getText()
    {
        return m_text;
    }

    public void setText( String text )
    {
        m_text = text;
    }

    /** Clé du message */
    private String m_key;

    public String getKey()
    {
        return m_key;
    }

    public void setKey( String key )
    {
        m_key = key;
    }

}
