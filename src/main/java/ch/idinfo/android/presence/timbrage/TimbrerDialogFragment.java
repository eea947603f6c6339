package ch.idinfo.android.presence.timbrage;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.presence.R;

import org.joda.time.LocalTime;

/**
 * Asks for the time of a timbrage, the current time by default. The host activity must implement
 * Callbacks; it gets the chosen time when the user confirms.
 */
public class TimbrerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
    public interface Callbacks
    {
        void onTimbrage(LocalTime heure);
    }

    public static TimbrerDialogFragment newInstance()
    {
        return new TimbrerDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LocalTime now = LocalTime.now();
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, now.getHourOfDay(), now.getMinuteOfHour(),
                DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle(R.string.Timbrer);
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        ((Callbacks) getActivity()).onTimbrage(new LocalTime(hourOfDay, minute));
    }
}
