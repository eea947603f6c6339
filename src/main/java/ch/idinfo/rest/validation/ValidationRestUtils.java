/*
 * Static helpers that scan a ValidationResult's messages for a severity; hasErrors is hasSeverity
 * fixed to ERROR.
 */
package ch.idinfo.rest.validation;

public final class ValidationRestUtils
{
    private ValidationRestUtils()
    {
    }

    public static boolean hasSeverity( ValidationResult vr, ValidationMessage.Severity severity )
    {
        // Stops at the first match and returns false for an empty list; a null list throws
        // NullPointerException.
        for( ValidationMessage vm : vr.getMessageList() )
            if( vm.getSeverity() == severity )
                return true;

        return false;
    }

    public static boolean hasErrors( ValidationResult vr )
    {
        return hasSeverity( vr, ValidationMessage.Severity.ERROR );
    }
}
