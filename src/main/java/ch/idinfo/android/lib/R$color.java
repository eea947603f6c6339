package ch.idinfo.android.lib;

/**
 * Resource ids. Each value must match the packaged resource table.
 */
public final class R$color {
    public static final int corporate_bleu = 2131099702;
}
