/*
 * Shows a client's detail as swipeable pages in a ViewPager, with the page set chosen by screen
 * type. Phones get three pages: telecoms of the address, contacts of the identity, and dossiers.
 * Other screens get two pages: contacts with telecoms, and dossiers. The bookmark flag and the
 * identity and address ids arrive in the argument bundle and are read back in onCreate. The
 * selected page index is kept in the private "gui.prefs" preferences under one key, read when the
 * view is created and written on stop. A contact selection opens TelecomOfAdrActivity for that
 * contact's address.
 */
package ch.idinfo.android.work.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.work.R;

public class ClientDetailFragment extends Fragment implements ContactsOfIdtFragment.Callbacks, TelecomsOfAdrFragment.Callbacks, DossiersOfIdtFragment.Callbacks
{
  private ViewPager mPager;
  private int mIdentiteId;
  private int mAdresseId;
  private boolean mBookmark;

  /**
   * Values go into the argument bundle so the framework can rebuild the fragment with them. The
   * keys must match those read in onCreate.
   */
  public static ClientDetailFragment newInstance(boolean bookmark, int identiteId, int adresseId)
  {
    ClientDetailFragment fragment = new ClientDetailFragment();

    Bundle args = new Bundle(3);
    args.putBoolean("bookmark", bookmark);
    args.putInt("identiteId", identiteId);
    args.putInt("adresseId", adresseId);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * The framework needs a public no-argument constructor to re-instantiate the fragment, so
   * callers use newInstance to supply arguments.
   */
  public ClientDetailFragment()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mBookmark = getArguments().getBoolean("bookmark");
    mIdentiteId = getArguments().getInt("identiteId");
    mAdresseId = getArguments().getInt("adresseId");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_client_detail, container, false);

    SharedPreferences prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE);
    mPager = (ViewPager)rootView.findViewById(R.id.pager2);
    // The default tab differs by layout: index 1 (Contacts) on phones and index 0 (Contacts)
    // otherwise. Both layouts share the "clientCurrentTab" key, so a value saved on one carries to
    // the other. ViewPager clamps an out-of-range index, so a saved 2 becomes 1 on the two-page
    // adapter.
    if (Screens.isPhone(getActivity()))
    {
      mPager.setAdapter(new ClientDetailPagerPhoneAdapter());
      mPager.setCurrentItem(prefs.getInt("clientCurrentTab", 1));
    }
    else
    {
      mPager.setAdapter(new ClientDetailPagerTabletAdapter());
      mPager.setCurrentItem(prefs.getInt("clientCurrentTab", 0));
    }

    return rootView;
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // mPager is null if the view was never created, and then there is no tab to save. commit()
    // writes the preference synchronously.
    if (mPager != null)
    {
      getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE)
              .edit().putInt("clientCurrentTab", mPager.getCurrentItem()).commit();
    }
  }

  @Override
  public void onContactSelected(Cursor cursor)
  {
    // Column 1 of the contact cursor is taken as the address id and column 2 as the name. The
    // cursor must already be positioned on the chosen row.
    int adrId = cursor.getInt(1);
    if (mPager != null)
    {
      startActivity(new Intent(getActivity(), TelecomOfAdrActivity.class)
              .putExtra("adresseId", adrId)
              .putExtra("nom", cursor.getString(2)));
    }
    else
    {
      // Have telecoms for this address
      getChildFragmentManager().beginTransaction()
              .replace(R.id.contacts_telecoms_container, TelecomsOfAdrFragment.newInstance(adrId)).commit();
    }
  }

  @Override
  public void onTelecomClick(Cursor cursor)
  {
    // Handling is delegated to TelecomOfAdrActivity's static method, passing the hosting activity
    // and the positioned cursor.
    TelecomOfAdrActivity.onTelecomClick(getActivity(), cursor);
  }

  @Override
  public void onDossierSelected(Cursor cursor)
  {
  }

  /**
   * Page order must agree between getItem and getPageTitle, and getCount must equal the number of
   * cases. Any other position throws.
   */
  private class ClientDetailPagerPhoneAdapter extends FragmentPagerAdapter
  {
    public ClientDetailPagerPhoneAdapter()
    {
      // The child fragment manager makes the page fragments belong to this fragment rather than to
      // the activity.
      super(ClientDetailFragment.this.getChildFragmentManager());
    }

    @Override
    public Fragment getItem(int position)
    {
      switch (position)
      {
      case 0:
        return TelecomsOfAdrFragment.newInstance(mAdresseId);
      case 1:
        return ContactsOfIdtFragment.newInstance(false, mIdentiteId);
      case 2:
        return DossiersOfIdtFragment.newInstance(true, mBookmark, mIdentiteId);
      default:
        throw new IllegalStateException("Unknown position " + position);
      }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      switch (position)
      {
      case 0:
        return getString(R.string.Telecom);
      case 1:
        return getString(R.string.Contacts);
      case 2:
        return getString(R.string.Dossiers);
      default:
        throw new IllegalStateException("Unknown position " + position);
      }
    }

    @Override
    public int getCount()
    {
      return 3;
    }
  }

  /**
   * This is the non-phone page set and follows the same ordering rule. Page 0 receives both the
   * identity id and the address id.
   */
  private class ClientDetailPagerTabletAdapter extends FragmentPagerAdapter
  {
    public ClientDetailPagerTabletAdapter()
    {
      super(ClientDetailFragment.this.getChildFragmentManager());
    }

    @Override
    public Fragment getItem(int position)
    {
      switch (position)
      {
      case 0:
        return ContactsTelecomsOfIdtFragment.newInstance(mIdentiteId, mAdresseId);
      case 1:
        return DossiersOfIdtFragment.newInstance(true, mBookmark, mIdentiteId);
      default:
        throw new IllegalStateException("Unknown position " + position);
      }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      switch (position)
      {
      case 0:
        return getString(R.string.Contacts);
      case 1:
        return getString(R.string.Dossiers);
      default:
        throw new IllegalStateException("Unknown position " + position);
      }
    }

    @Override
    public int getCount()
    {
      return 2;
    }
  }
}
