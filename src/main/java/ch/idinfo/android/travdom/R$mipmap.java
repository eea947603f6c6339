package ch.idinfo.android.travdom;

/**
 * Icon id used as the action bar logo in Application.
 */
public final class R$mipmap {
  public static final int icon_travdom = 2131689492;
}
