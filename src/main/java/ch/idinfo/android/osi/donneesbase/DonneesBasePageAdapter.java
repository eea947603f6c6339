/*
 * Supplies the fragments and tab titles of a pager with up to four pages. The count given by the
 * caller decides how many are shown, so a count below four hides the trailing pages.
 */
package ch.idinfo.android.osi.donneesbase;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.donneesbase.employe.EmployesFragment;
import ch.idinfo.android.osi.donneesbase.patient.PatientsFragment;

/**
 * The pages of OsidataActivity: 0 patients, 1 employees (collaborateurs), 2 prestations, 3 labels.
 */
public class DonneesBasePageAdapter extends FragmentPagerAdapter {

	private static final int[] TITLES = { R.string.Patients, R.string.Collaborateurs, R.string.Prestations, R.string.Labels };

	private final int mCount;
	private final Context mContext;

	public DonneesBasePageAdapter(FragmentManager fm, int count, Context context) {
		super(fm);
		mCount = count;
		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {
		// Every position from 3 up falls to the default branch and gets the label list.
		switch (position) {
			case 0:
				return PatientsFragment.newInstance();
			case 1:
				return EmployesFragment.newInstance();
			case 2:
				return PrestationListFragment.newInstance();
			default:
				return LabelListFragment.newInstance();
		}
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// TITLES is indexed by the same position as getItem, so the two must keep the same page
		// order.
		return mContext.getString(TITLES[position]);
	}
}
