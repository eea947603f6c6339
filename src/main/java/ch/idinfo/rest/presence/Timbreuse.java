/*
 * Holds the settings of one Timbreuse as a mutable bean. It stores six string link parameters
 * (port connector, baud rate, parity, data bits, stop bits, flow control), a set of boolean
 * display and permission flags, nullable numeric intervals and frequencies, font settings and a
 * list of TimbreuseFonction entries. It implements ISyncable through getId, getDateMutation and
 * setDateMutation, so it can be handled by id and mutation date like the other ISyncable records.
 * Each accessor reads or writes one field directly, with no validation or conversion.
 */
package ch.idinfo.rest.presence;

import ch.idinfo.rest.ISyncable;

import java.util.List;

import org.joda.time.DateTime;

public class Timbreuse implements ISyncable {
	/**
	 * Identifier exposed through ISyncable.getId; as a primitive int it reads 0 until setId is
	 * called.
	 */
	private int m_id;
	/**
	 * Mutation timestamp exposed through ISyncable; null until setDateMutation is called.
	 */
	private DateTime m_dateMutation;
	private String m_reference;
	/**
	 * The link parameters from here to the flow control field are all kept as strings, so a baud
	 * rate or a bit count is stored exactly as given, with no parsing or range check in this
	 * class.
	 */
	private String m_timbreuseVersionCi;
	private String m_timbreusePortConnectorCi;
	private String m_timbreuseBaudrateCi;
	private String m_timbreuseParityCi;
	private String m_timbreuseDatabitsCi;
	private String m_timbreuseStopbitsCi;
	private String m_timbreuseFlowcontrolCi;
	/**
	 * Primitive boolean flags read false when never set, unlike the Integer and Double fields
	 * below, which read null.
	 */
	private boolean m_timbreuseIsProdVisible;
	private boolean m_timbreuseIsClockVisible;
	private boolean m_timbreuseIsBadgeFieldEditable;
	private boolean m_timbreuseIsConsPresVisible;
	private boolean m_timbreuseIsConsProdVisible;
	private boolean m_timbreuseIsDelPresAllowed;
	private boolean m_timbreuseIsDelProdAllowed;
	private boolean m_timbreuseIsPresVisible;
	/**
	 * A wrapper type, so it can be null; code that unboxes it to int must check for null first or
	 * it throws NullPointerException.
	 */
	private Integer m_timbreusePollInterval;
	/**
	 * Nullable like the poll interval; unboxing a null value to double throws
	 * NullPointerException.
	 */
	private Double m_timbreuseFreqDownload;
	private Double m_timbreuseFreqUpload;
	private boolean m_virtualKeyboardOn;
	private boolean m_showHeuresEffectuees;
	
	private String m_fontName;
	/**
	 * Nullable Integer, so an unset size is null rather than 0.
	 */
	private Integer m_fontSize;
	private boolean m_syncSystemClock;
	
	/**
	 * Null until setFonctions is called; no empty list is created by default.
	 */
	private List<TimbreuseFonction> m_fonctions;

	@Override
	public int getId() {
		return m_id;
	}
	public void setId(int id) {
		m_id = id;
	}
	@Override
	public DateTime getDateMutation() {
		return m_dateMutation;
	}
	@Override
	public void setDateMutation(DateTime dateMutation) {
		m_dateMutation = dateMutation;
	}
	public String getReference() {
		return m_reference;
	}
	public void setReference(String reference) {
		m_reference = reference;
	}
	public String getTimbreuseVersionCi() {
		return m_timbreuseVersionCi;
	}
	public void setTimbreuseVersionCi(String timbreuseVersionCi) {
		m_timbreuseVersionCi = timbreuseVersionCi;
	}
	public String getTimbreusePortConnectorCi() {
		return m_timbreusePortConnectorCi;
	}
	public void setTimbreusePortConnectorCi(String timbreusePortConnectorCi) {
		m_timbreusePortConnectorCi = timbreusePortConnectorCi;
	}
	public String getTimbreuseBaudrateCi() {
		return m_timbreuseBaudrateCi;
	}
	public void setTimbreuseBaudrateCi(String timbreuseBaudrateCi) {
		m_timbreuseBaudrateCi = timbreuseBaudrateCi;
	}
	public String getTimbreuseParityCi() {
		return m_timbreuseParityCi;
	}
	public void setTimbreuseParityCi(String timbreuseParityCi) {
		m_timbreuseParityCi = timbreuseParityCi;
	}
	public String getTimbreuseDatabitsCi() {
		return m_timbreuseDatabitsCi;
	}
	public void setTimbreuseDatabitsCi(String timbreuseDatabitsCi) {
		m_timbreuseDatabitsCi = timbreuseDatabitsCi;
	}
	public String getTimbreuseStopbitsCi() {
		return m_timbreuseStopbitsCi;
	}
	public void setTimbreuseStopbitsCi(String timbreuseStopbitsCi) {
		m_timbreuseStopbitsCi = timbreuseStopbitsCi;
	}
	public String getTimbreuseFlowcontrolCi() {
		return m_timbreuseFlowcontrolCi;
	}
	public void setTimbreuseFlowcontrolCi(String timbreuseFlowcontrolCi) {
		m_timbreuseFlowcontrolCi = timbreuseFlowcontrolCi;
	}
	public boolean isTimbreuseIsProdVisible() {
		return m_timbreuseIsProdVisible;
	}
	public void setTimbreuseIsProdVisible(boolean timbreuseIsProdVisible) {
		m_timbreuseIsProdVisible = timbreuseIsProdVisible;
	}
	public boolean isTimbreuseIsClockVisible() {
		return m_timbreuseIsClockVisible;
	}
	public void setTimbreuseIsClockVisible(boolean timbreuseIsClockVisible) {
		m_timbreuseIsClockVisible = timbreuseIsClockVisible;
	}
	public boolean isTimbreuseIsBadgeFieldEditable() {
		return m_timbreuseIsBadgeFieldEditable;
	}
	public void setTimbreuseIsBadgeFieldEditable(
			boolean timbreuseIsBadgeFieldEditable) {
		m_timbreuseIsBadgeFieldEditable = timbreuseIsBadgeFieldEditable;
	}
	public boolean isTimbreuseIsConsPresVisible() {
		return m_timbreuseIsConsPresVisible;
	}
	public void setTimbreuseIsConsPresVisible(boolean timbreuseIsConsPresVisible) {
		m_timbreuseIsConsPresVisible = timbreuseIsConsPresVisible;
	}
	public boolean isTimbreuseIsConsProdVisible() {
		return m_timbreuseIsConsProdVisible;
	}
	public void setTimbreuseIsConsProdVisible(boolean timbreuseIsConsProdVisible) {
		m_timbreuseIsConsProdVisible = timbreuseIsConsProdVisible;
	}
	public boolean isTimbreuseIsDelPresAllowed() {
		return m_timbreuseIsDelPresAllowed;
	}
	public void setTimbreuseIsDelPresAllowed(boolean timbreuseIsDelPresAllowed) {
		m_timbreuseIsDelPresAllowed = timbreuseIsDelPresAllowed;
	}
	public boolean isTimbreuseIsDelProdAllowed() {
		return m_timbreuseIsDelProdAllowed;
	}
	public void setTimbreuseIsDelProdAllowed(boolean timbreuseIsDelProdAllowed) {
		m_timbreuseIsDelProdAllowed = timbreuseIsDelProdAllowed;
	}
	public boolean isTimbreuseIsPresVisible() {
		return m_timbreuseIsPresVisible;
	}
	public void setTimbreuseIsPresVisible(boolean timbreuseIsPresVisible) {
		m_timbreuseIsPresVisible = timbreuseIsPresVisible;
	}
	/**
	 * Returns the wrapper as stored, which may be null.
	 */
	public Integer getTimbreusePollInterval() {
		return m_timbreusePollInterval;
	}
	public void setTimbreusePollInterval(Integer timbreusePollInterval) {
		m_timbreusePollInterval = timbreusePollInterval;
	}
	public Double getTimbreuseFreqDownload() {
		return m_timbreuseFreqDownload;
	}
	public void setTimbreuseFreqDownload(Double timbreuseFreqDownload) {
		m_timbreuseFreqDownload = timbreuseFreqDownload;
	}
	public Double getTimbreuseFreqUpload() {
		return m_timbreuseFreqUpload;
	}
	public void setTimbreuseFreqUpload(Double timbreuseFreqUpload) {
		m_timbreuseFreqUpload = timbreuseFreqUpload;
	}
	public boolean isVirtualKeyboardOn() {
		return m_virtualKeyboardOn;
	}
	public void setVirtualKeyboardOn(boolean virtualKeyboardOn) {
		m_virtualKeyboardOn = virtualKeyboardOn;
	}
	public boolean isShowHeuresEffectuees() {
		return m_showHeuresEffectuees;
	}
	public void setShowHeuresEffectuees(boolean showHeuresEffectuees) {
		m_showHeuresEffectuees = showHeuresEffectuees;
	}
	public String getFontName() {
		return m_fontName;
	}
	public void setFontName(String fontName) {
		m_fontName = fontName;
	}
	public Integer getFontSize() {
		return m_fontSize;
	}
	public void setFontSize(Integer fontSize) {
		m_fontSize = fontSize;
	}
	public boolean isSyncSystemClock() {
		return m_syncSystemClock;
	}
	public void setSyncSystemClock(boolean syncSystemClock) {
		m_syncSystemClock = syncSystemClock;
	}
	/**
	 * Returns the stored list itself, so changes a caller makes to it are seen by this object and
	 * by anyone else holding it.
	 */
	public List<TimbreuseFonction> getFonctions() {
		return m_fonctions;
	}
	/**
	 * Keeps the given reference without copying, so the caller and this object share one list
	 * afterwards.
	 */
	public void setFonctions(List<TimbreuseFonction> fonctions) {
		m_fonctions = fonctions;
	}

}
