/*
 * Shows a patient's details by placing a PatientDetFragment as the whole content view. When the
 * intent carries a positive patientRoleId, a short-lived Database maps it to the local patient id,
 * and the fragment is replaced on every create. Otherwise the patId extra is used directly, and
 * only on first creation, because the fragment manager restores the fragment after recreation.
 */
package ch.idinfo.android.osi.donneesbase;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.donneesbase.patient.PatientDetFragment;

public class PatientDetActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() must not be null; a missing patientRoleId reads as 0 and falls through to
		// the patId branch.
		if (getIntent().getExtras().getInt("patientRoleId") > 0) {
            Log.d("osimobile", "EXTRA_PATIENT_ROLE_ID="+getIntent().getExtras().getInt("patientRoleId"));
            Account account = AuthUtils.getAccountSilently(this);
            Database db = new Database(this, account);
            int localPatientId;
            try {
                localPatientId = db.getPatientLocalIdFromPatientRoleId(getIntent().getExtras().getInt("patientRoleId"));
            } finally {
                db.close();
            }
            getSupportFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content, PatientDetFragment.newInstance(localPatientId))
					.commit();
        }
		else if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content, PatientDetFragment.newInstance(getIntent().getExtras().getInt("patId")))
					.commit();
		}
	}

}
