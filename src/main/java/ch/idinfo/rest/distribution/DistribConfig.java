/*
 * Carries distribution settings as plain values with getters and setters: capture interval,
 * accuracy, and upload and download poll frequencies.
 */
package ch.idinfo.rest.distribution;

public class DistribConfig
  {
  /**
   * Compile-time constant false, so any code testing it always sees the same value.
   */
  public static final boolean EQUIPE = false;

  /**
   * Primitive fields default to 0 when never set. No units or ranges are enforced here.
   */
  private int m_captureInterval;
  private float m_accuracy;
  private int m_uploadPollFreq;
  private int m_downloadPollFreq;


  public int getCaptureInterval()
    {
    return m_captureInterval;
    }

  public void setCaptureInterval(int captureInterval)
    {
    m_captureInterval = captureInterval;
    }

  public float getAccuracy()
    {
    return m_accuracy;
    }

  public void setAccuracy(float accuracy)
    {
    m_accuracy = accuracy;
    }

  public int getUploadPollFreq()
    {
    return m_uploadPollFreq;
    }

  public void setUploadPollFreq(int uploadPollFrequency)
    {
    m_uploadPollFreq = uploadPollFrequency;
    }

  public int getDownloadPollFreq()
    {
    return m_downloadPollFreq;
    }

  public void setDownloadPollFreq(int downloadPollFreqView)
    {
    m_downloadPollFreq = downloadPollFreqView;
    }

  }
