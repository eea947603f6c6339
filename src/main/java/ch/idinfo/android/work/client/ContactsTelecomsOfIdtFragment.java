/*
 * Hosts three child fragments. The first is a contact list for an identity. The second shows the
 * telecoms of a given address. The third starts as a placeholder text. Selecting a contact
 * replaces the placeholder with the telecoms of that contact's address. Telecom clicks from the
 * child telecoms lists are handed to TelecomOfAdrActivity.onTelecomClick. ContactsOfIdtFragment
 * finds this fragment as its Callbacks through getParentFragment in onAttach.
 */
package ch.idinfo.android.work.client;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.idinfo.android.lib.ui.fragment.SimpleTextFragment;
import ch.idinfo.android.work.R;

public class ContactsTelecomsOfIdtFragment extends Fragment
        implements ContactsOfIdtFragment.Callbacks, TelecomsOfAdrFragment.Callbacks {
    private int mIdentiteId;
    private int mAdresseId;

    public static ContactsTelecomsOfIdtFragment newInstance(int identiteId, int adresseId) {
        final ContactsTelecomsOfIdtFragment f = new ContactsTelecomsOfIdtFragment();

        final Bundle args = new Bundle(2);
        args.putInt("identiteId", identiteId);
        args.putInt("adresseId", adresseId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIdentiteId = getArguments().getInt("identiteId");
        mAdresseId = getArguments().getInt("adresseId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout defined in the xml file for this fragment
        final View view = inflater.inflate(R.layout.fragment_client_detail_contacts_telecoms, container, false);
        // Children are added only on a fresh start; after recreation the child fragment manager
        // restores them, and adding them again would replace the restored fragments and their
        // state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.contacts_container, ContactsOfIdtFragment.newInstance(true, mIdentiteId))
                    .replace(R.id.telecoms_container, TelecomsOfAdrFragment.newInstance(mAdresseId))
                    .replace(R.id.contacts_telecoms_container, SimpleTextFragment.newInstance(getString(R.string.SelectionnezUnContact)))
                    .commit();
        }
        return view;
    }

    @Override
    public void onContactSelected(Cursor contact) {
        // Column 1 is adresses._id in the contact list's projection; each selection replaces the
        // third container, so only the last chosen contact's telecoms are shown.
        int adresseId = contact.getInt(1);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.contacts_telecoms_container, TelecomsOfAdrFragment.newInstance(adresseId))
                .commit();
    }

    @Override
    public void onTelecomClick(Cursor telecom) {
        TelecomOfAdrActivity.onTelecomClick(getActivity(), telecom);
    }
}
