package ch.idinfo.android.presence;

import ch.idinfo.android.lib.Constants;

import org.joda.time.LocalDate;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class C extends Constants {

    /**
     * Day 0 of the day pager: position p shows DATE_START plus p days, so it lies before any day a
     * timbreur can look at.
     */
    public static final LocalDate DATE_START = new LocalDate(2000, 1, 1);

    // pour affichage des durées de présence et de travail (hh:mm)
    public static final PeriodFormatter TIME_FORMATTER = new PeriodFormatterBuilder()
            .printZeroAlways().minimumPrintedDigits(2).appendHours()
            .appendSeparator(":").appendMinutes().toFormatter();
}
