/*
 * Declares an empty final class with no fields or methods.
 */
package ch.idinfo.android.lib.ui;

public final class Corporate$$ExternalSyntheticApiModelOutline0
{
}
