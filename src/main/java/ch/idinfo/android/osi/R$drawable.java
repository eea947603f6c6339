package ch.idinfo.android.osi;

/**
 * Drawable resource IDs. Each field is assigned once in the static block rather than by a constant
 * expression, so none can serve as a switch case label.
 */
public final class R$drawable {
	public static final int book_open;
	public static final int calendar_31;
	public static final int candle;
	public static final int car_compact_blue;
	public static final int clipboard;
	public static final int clock_run;
	public static final int document_pulse;
	public static final int gd_action_bar_home;
	public static final int heart;
	public static final int ic_autorenew_white;
	public static final int information;
	public static final int more;
	public static final int nurse1;
	public static final int pda2;
	public static final int unknown;
	public static final int warning;

	static {
		book_open = 2131230874;
		calendar_31 = 2131230920;
		candle = 2131230922;
		car_compact_blue = 2131230926;
		clipboard = 2131230933;
		clock_run = 2131230936;
		document_pulse = 2131230963;
		gd_action_bar_home = 2131231004;
		heart = 2131231015;
		ic_autorenew_white = 2131231043;
		information = 2131231076;
		more = 2131231155;
		nurse1 = 2131231223;
		pda2 = 2131231235;
		unknown = 2131231313;
		warning = 2131231324;
	}
}
