/*
 * Contract for bon detail fragments that can save on request.
 */
package ch.idinfo.android.work.bon;

public interface BonDetailSaveableFragment
{

	public void onSave();

}
