/*
 * Pairs a count with a list of TimbrageProd records. The two are stored independently, so the
 * count need not equal the list size.
 */
package ch.idinfo.rest.fabrication;

import java.util.List;

/*
 * Object to return timbragesProd data together with a count.
 */
public class TimbragesProdCountAndList
{
	private int m_count;
	private List<TimbrageProd> m_timbrageList;
	
	/**
	 * Leaves the count at 0 and the list null.
	 */
	public TimbragesProdCountAndList()
	{
	}
	
	public TimbragesProdCountAndList(int count, List<TimbrageProd> timbrageList)
	{
		m_count = count;
		m_timbrageList = timbrageList;
	}

	public int getCount()
	{
		return m_count;
	}

	public void setCount(int count)
	{
		m_count = count;
	}

	public List<TimbrageProd> getTimbrageList()
	{
		return m_timbrageList;
	}

	public void setTimbrageList(List<TimbrageProd> timbrageList)
	{
		m_timbrageList = timbrageList;
	}
}
