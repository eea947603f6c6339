/*
 * Wraps a list of validation messages; the list is null until setMessageList stores the reference
 * it is given.
 */
package ch.idinfo.rest.validation;

import java.util.List;

public class ValidationResult
{
    public ValidationResult()
    {

    }

    /** Liste de messages */
    private List<ValidationMessage> m_messageList;

    public List<ValidationMessage> getMessageList()
    {
        return m_messageList;
    }

    public void setMessageList( List<ValidationMessage> messageList )
    {
        m_messageList = messageList;
    }
}
