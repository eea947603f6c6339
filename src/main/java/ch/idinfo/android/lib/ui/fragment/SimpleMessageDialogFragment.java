package ch.idinfo.android.lib.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.lib.R;

/**
 * Dialog with a title, a message and up to three buttons. Each button and a cancel (back) call the
 * Callbacks of the parent fragment (when shown through a child fragment manager) or else of the
 * activity, with the request code given to newInstance. A host that implements no Callbacks gets no call.
 * Without any button text, the dialog shows a single OK button, which answers as negative.
 */
public class SimpleMessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Every method has an empty default, so a host implements only the answers it cares about.
	 */
	public interface Callbacks {
		default void onPositive(int requestCode) {
		}

		default void onNegative(int requestCode) {
		}

		default void onNeutral(int requestCode) {
		}

		default void onBack(int requestCode) {
		}
	}

	public static SimpleMessageDialogFragment newInstance(String title, String message) {
		return newInstance(0, title, message);
	}

	public static SimpleMessageDialogFragment newInstance(int requestCode, String title, String message) {
		return newInstance(requestCode, title, message, null, null, null);
	}

	public static SimpleMessageDialogFragment newInstance(int requestCode, String title, String message,
			String negative, String positive) {
		return newInstance(requestCode, title, message, negative, positive, null);
	}

	public static SimpleMessageDialogFragment newInstance(int requestCode, String title, String message,
			String negative, String positive, String neutral) {
		return newInstance(requestCode, title, message, true, true, negative, positive, neutral);
	}

	/**
	 * @param cancelable             false keeps the dialog open on back, so only a button closes it
	 * @param canceledOnTouchOutside false keeps the dialog open on a touch outside it
	 */
	public static SimpleMessageDialogFragment newInstance(int requestCode, String title, String message,
			boolean cancelable, boolean canceledOnTouchOutside, String negative, String positive, String neutral) {
		final Bundle args = new Bundle(8);
		args.putInt("requestCode", requestCode);
		args.putString("title", title);
		args.putString("message", message);
		args.putBoolean("cancelable", cancelable);
		args.putBoolean("canceledOnTouchOutside", canceledOnTouchOutside);
		args.putString("negative", negative);
		args.putString("positive", positive);
		args.putString("neutral", neutral);

		final SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows message(t) with the system's alert title and an OK button.
	 */
	public static SimpleMessageDialogFragment newInstanceForError(Throwable t) {
		return newInstance(null, message(t));
	}

	/**
	 * The throwable's message, or its class name when it has none.
	 */
	public static String message(Throwable t) {
		final String message = t.getLocalizedMessage();
		return (message != null) ? message : t.getClass().getName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(requireArguments().getBoolean("cancelable"));
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = requireArguments();
		final String title = args.getString("title");
		String negative = args.getString("negative");
		final String positive = args.getString("positive");
		final String neutral = args.getString("neutral");
		if (negative == null && positive == null && neutral == null) {
			negative = getString(R.string.OK);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_dialog_info)
				.setTitle(title != null ? title : getString(android.R.string.dialog_alert_title))
				.setMessage(args.getString("message"));
		if (negative != null) {
			builder.setNegativeButton(negative, this);
		}
		if (positive != null) {
			builder.setPositiveButton(positive, this);
		}
		if (neutral != null) {
			builder.setNeutralButton(neutral, this);
		}

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(args.getBoolean("canceledOnTouchOutside"));
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Callbacks callbacks = getCallbacks();
		if (callbacks == null) {
			return;
		}
		final int requestCode = requireArguments().getInt("requestCode");
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				callbacks.onPositive(requestCode);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				callbacks.onNegative(requestCode);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				callbacks.onNeutral(requestCode);
				break;
		}
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		final Callbacks callbacks = getCallbacks();
		if (callbacks != null) {
			callbacks.onBack(requireArguments().getInt("requestCode"));
		}
	}

	private Callbacks getCallbacks() {
		if (getParentFragment() instanceof Callbacks) {
			return (Callbacks) getParentFragment();
		} else if (getActivity() instanceof Callbacks) {
			return (Callbacks) getActivity();
		}
		return null;
	}
}
