/*
 * Uninstalls a list of older modules one after another through the system uninstall screen. Names
 * come from the "forUninstall" extra. The button starts a chain in which each uninstall result
 * triggers the next. Once the list is exhausted, the activity returns RESULT_OK, and the position
 * survives recreation.
 */
package ch.idinfo.android.module;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.core2.R;
import ch.idinfo.android.lib.util.NatifUtils;

import java.util.ArrayList;
import java.util.ListIterator;

public class AppUninstallActivity extends AppCompatActivity {
	private ArrayList<String> mForUninstall;
	private ProgressBar mProgress;
	private Button mUninstall;
	private ListIterator<String> mUninstallIterator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_uninstall);

		// The title shows whether the integrated application classes are present.
		setTitle(getTitle() + " - " + getString(NatifUtils.isNatif() ? R.string.Natif : R.string.Integre));

		mForUninstall = (ArrayList<String>) getIntent().getSerializableExtra("forUninstall");
		if (savedInstanceState != null && savedInstanceState.containsKey("uninstallPos")) {
			// Resumes at the saved index, so the uninstall chain continues after recreation.
			mUninstallIterator = mForUninstall.listIterator(savedInstanceState.getInt("uninstallPos"));
		}

		mUninstall = (Button) findViewById(R.id.uninstallButton);
		mUninstall.setOnClickListener(view -> uninstallAll());
		mProgress = (ProgressBar) findViewById(R.id.progress);

		final StringBuilder forUninstallStr = new StringBuilder();
		for (String value : mForUninstall) {
			if (forUninstallStr.length() > 0) {
				forUninstallStr.append(", ");
			}
			forUninstallStr.append(value);
		}
		//noinspection ConstantConditions
		((TextView) findViewById(R.id.uninstallText)).setText(getString(R.string.MsgDesinstallerAncienModule, forUninstallStr));
	}

	private void uninstallAll() {
		mUninstall.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(View.VISIBLE);

		// Restarts from the first entry. An empty list makes next() throw NoSuchElementException
		// in uninstallNext.
		mUninstallIterator = mForUninstall.listIterator();
		uninstallNext();

		Toast.makeText(this, getString(R.string.DesinstallationDesAnciensModules), Toast.LENGTH_LONG).show();
	}

	private void uninstallNext() {
		final String uninstallApp = mUninstallIterator.next();
		final Intent i = new Intent(Intent.ACTION_DELETE);
		// Each entry is a suffix appended to the "ch.idinfo.android." package name.
		i.setData(Uri.parse("package:" + "ch.idinfo.android." + uninstallApp));
		startActivityForResult(i, 1);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1:
				// Advances whatever the result code is. A refused uninstall still moves on, and
				// the final result is RESULT_OK regardless.
				if (mUninstallIterator.hasNext()) {
					uninstallNext();
				} else {
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mUninstallIterator != null) {
			// nextIndex points at the first entry whose uninstall has not been launched.
			outState.putInt("uninstallPos", mUninstallIterator.nextIndex());
		}
	}

}
