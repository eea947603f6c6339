/*
 * One captured track point of a tournee, with a time, a geohash and optional sensor readings. All
 * fields use wrapper types, so each stays null when not supplied instead of defaulting to 0.
 */
package ch.idinfo.rest.distribution;

import java.util.Date;

public class Parcours
  {
  /**
   * Integer, unlike the int ids elsewhere, so a point can carry no tournee at all.
   */
  private Integer m_tourneeId;
  /**
   * Mutable Date kept by reference, not copied.
   */
  private Date m_datePassage;
  private String m_geohash;
  private Float m_accuracy;
  private Double m_altitude;
  private Float m_bearing;
  private Float m_speed;
  /**
   * Double, while accuracy, bearing and speed are Float. No range is checked.
   */
  private Double m_batteryLevel;


  public void setTourneeId(Integer tourneeId)
    {
    m_tourneeId = tourneeId;
    }


  /**
   * Unboxing a null result into an int throws NullPointerException.
   */
  public Integer getTourneeId()
    {
    return m_tourneeId;
    }


  public Date getDatePassage()
    {
    return m_datePassage;
    }


  public void setDatePassage(Date datePassage)
    {
    m_datePassage = datePassage;
    }

  public String getGeohash()
    {
    return m_geohash;
    }

  public void setGeohash(String geohash)
    {
    m_geohash = geohash;
    }

  public Float getAccuracy()
    {
    return m_accuracy;
    }

  public void setAccuracy(Float accuracy)
    {
    m_accuracy = accuracy;
    }

  public Double getAltitude()
    {
    return m_altitude;
    }

  public void setAltitude(Double altitude)
    {
    m_altitude = altitude;
    }

  public Float getBearing()
    {
    return m_bearing;
    }

  public void setBearing(Float bearing)
    {
    m_bearing = bearing;
    }

  public Float getSpeed()
    {
    return m_speed;
    }

  public void setSpeed(Float speed)
    {
    m_speed = speed;
    }

  public Double getBatteryLevel()
    {
    return m_batteryLevel;
    }

  public void setBatteryLevel(Double batteryLevel)
    {
    m_batteryLevel = batteryLevel;
    }  
  }
