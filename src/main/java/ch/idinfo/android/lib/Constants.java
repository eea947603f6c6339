/*
 * Empty abstract base for constant holders; C extends it.
 */
package ch.idinfo.android.lib;

public abstract class Constants {
}
