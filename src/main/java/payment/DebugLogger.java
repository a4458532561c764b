/*
 * Sends each log message to an optional delegate logger and, when buffering is switched on, also
 * appends a timestamped record to one or two in-memory buffers. Each of the six level methods
 * checks the shared instance's level, passes the message to the delegate, then calls append, which
 * writes to every buffer whose flag is set. updateLevel sets the instance to ALL while either
 * buffer is on; otherwise it takes the delegate's level, or OFF when there is no delegate. All
 * state is static, so every caller shares the same buffers; getLog records a mark, and clearLog
 * then removes only the text already read.
 */
package payment;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger that forwards traces to a delegate logger and keeps them in memory buffers if required.
 */
public final class DebugLogger extends Logger 
{
	/**
	 * Filled only while m_bufferEnabled is set; like the log buffer, it is emptied once it grows
	 * past 500000 characters.
	 */
	private final static StringBuilder m_memoryBuffer = new StringBuilder();
	private final static StringBuilder m_logBuffer = new StringBuilder();
	private static boolean m_bufferEnabled = false;
	private static boolean m_logEnabled = false;
	private static Logger m_delegate = null;
	public static final DebugLogger instance = new DebugLogger();
	/**
	 * Date parts of the last formatted timestamp, reused while the clock returns the same
	 * millisecond.
	 */
	private static int m_buffYear, m_buffMonth, m_buffDay, m_buffHour, m_buffMinute, m_buffSecond, m_buffMilli;
	private static final Calendar resetCal = Calendar.getInstance();
	/**
	 * A single Calendar is reused for every record, so no new Calendar is built for each message.
	 */
	private static final Calendar buffCal;
	private static long lastBuffMilli = 0;
	/**
	 * Length of the log text returned by the last getLog call; clearLog deletes that many leading
	 * characters.
	 */
	private static int m_bufferMark = 0;

	static
	{
		buffCal = (Calendar)resetCal.clone();
		buffCal.setTimeInMillis(System.currentTimeMillis());
	}

	public DebugLogger()
	{
		// The logger has no name and no resource bundle.
		super(null,null);
	}
	
	//---------------------------------------------------------------------------------------------
	private static synchronized void append(final String p_str)
	{
		if (m_bufferEnabled == true) {
			StringBuilder sb = m_memoryBuffer;
			// A buffer past 500000 characters is cleared completely before the new record is
			// added, so memory stays bounded but all older text is lost.
			if (sb.length() > 500000)
				sb.setLength(0);
			writeRecord(sb, p_str);
		}

		if (m_logEnabled == true) {
			StringBuilder sb = m_logBuffer;
			if (sb.length() > 500000)
				sb.setLength(0);
			writeRecord(sb, p_str);
		}
	}

	//---------------------------------------------------------------------------------------------
	private static synchronized void writeRecord(StringBuilder sb, final String p_str) {
		int milli;
		long millis = System.currentTimeMillis();
		int year, month, day, hour, minute, second;
		// Two records in the same millisecond reuse the cached fields instead of reading them
		// again from the Calendar.
		if (lastBuffMilli != millis) {
			Calendar cal = buffCal;
			cal.setTimeInMillis(millis);
			lastBuffMilli = millis;
			year = m_buffYear = cal.get(Calendar.YEAR);
			// Calendar.MONTH starts at zero, so one is added to give 1 to 12.
			month = m_buffMonth = cal.get(Calendar.MONTH) + 1;
			day = m_buffDay = cal.get(Calendar.DAY_OF_MONTH);
			hour = m_buffHour = cal.get(Calendar.HOUR_OF_DAY);
			minute = m_buffMinute = cal.get(Calendar.MINUTE);
			second = m_buffSecond = cal.get(Calendar.SECOND);
			milli = m_buffMilli = cal.get(Calendar.MILLISECOND);
		} else {
			year = m_buffYear;
			month = m_buffMonth;
			day = m_buffDay;
			hour = m_buffHour;
			minute = m_buffMinute;
			second = m_buffSecond;
			milli = m_buffMilli;
		}

		// Each record starts on a new CRLF line as "[yyyy/MM/dd HH:mm:ss.SSS]" followed by the
		// message; for example, hour 7 and minute 5 become "07:05".
		sb.append('\r').append('\n').append('[').append(year).append('/');
		if(month < 10)
			sb.append('0');
		sb.append(month).append('/');
		if(day < 10)
			sb.append('0');
		sb.append(day).append(' ');
		if(hour < 10)
			sb.append('0');
		sb.append(hour).append(':');
		if(minute < 10)
			sb.append('0');
		sb.append(minute).append(':');
		if(second < 10)
			sb.append('0');
		sb.append(second).append('.');
		// Milliseconds are padded to three digits: 7 gets two zeros ("007") and 45 gets one
		// ("045").
		if(milli < 100)
		{
			sb.append('0');
			if(milli < 10)
				sb.append('0');
		}
		sb.append(milli).append(']').append(p_str);
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Define the object that will receive formatted log traces
	 * 
	 * @param p_del a "Logger" object, other than an instance of DebugLogger.
	 */
	public static void setDelegate(Logger p_del)
	{
		// A DebugLogger is never kept as the delegate; the standard logger named "logger" takes
		// its place and is given the same level.
		if(p_del instanceof DebugLogger)
		{
			m_delegate = Logger.getLogger("logger");
			m_delegate.setLevel(p_del.getLevel());
		}
		else
		{
			m_delegate = p_del;
		}
		// With both buffers off, the instance level depends on the delegate, so it is worked out
		// again here.
		updateLevel();
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Retrieves the messages produced of which the memory has not yet been purged.
	 * @return string containing messages.
	 */
	public static synchronized String getLog()
	{
		String log = m_logBuffer.toString();
		// The mark is the length of the returned text, so clearLog removes exactly what this
		// caller saw and keeps records added after it.
		m_bufferMark = log.length();
		return log;
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Purges the messages already retrieved by getLog().
	 */
	public static synchronized void clearLog()
	{
		// If the buffer shrank after getLog, for example through the 500000-character reset, the
		// mark can be larger than the length and nothing is deleted; the mark goes back to zero
		// either way.
		if(m_bufferMark <= m_logBuffer.length())
		{
			m_logBuffer.delete(0, m_bufferMark);
		}
		
		m_bufferMark = 0;
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Stops collecting messages into the log buffer.
	 */
	public static void disableLogFile()
	{
		m_logEnabled = false;
		updateLevel();
	}
	
	//---------------------------------------------------------------------------------------------
	private static void updateLevel()
	{
		// While either buffer collects, ALL lets every message through isLoggable; otherwise the
		// delegate's level, or OFF without a delegate, filters messages.
		if (m_bufferEnabled == false && m_logEnabled == false) 
		{
			if (m_delegate != null)
				instance.setLevel(m_delegate.getLevel());
			else
				instance.setLevel(Level.OFF);
		} 
		else
		{
			instance.setLevel(Level.ALL);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	/** {@inheritDoc} */
	@Override
	public final void fine(final String p_msg) 
	{
		// The check uses this logger's level, then the delegate applies its own level filter
		// before the message is buffered.
		if (isLoggable(Level.FINE)) 
		{
			if (m_delegate != null)
				m_delegate.fine(p_msg);
			
			append(p_msg);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	/** {@inheritDoc} */
	@Override
	public final void finer(String p_msg) 
	{
		if (isLoggable(Level.FINER)) 
		{
			if (m_delegate != null)
				m_delegate.finer(p_msg);
			
			append(p_msg);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	/** {@inheritDoc} */
	@Override
	public final void finest(String p_msg) 
	{
		if (isLoggable(Level.FINEST))
		{
			if (m_delegate != null)
				m_delegate.finest(p_msg);

			append(p_msg);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	/** {@inheritDoc} */
	@Override
	public final void info(String p_msg) 
	{
		if (isLoggable(Level.INFO)) 
		{
			if (m_delegate != null)
				m_delegate.info(p_msg);
			
			append(p_msg);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public final void severe(String p_msg) 
	{
		if (isLoggable(Level.SEVERE)) 
		{
			if (m_delegate != null)
				m_delegate.severe(p_msg);
			
			append(p_msg);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public final void warning(String p_msg) 
	{
		if (isLoggable(Level.WARNING)) 
		{
			if (m_delegate != null)
				m_delegate.warning(p_msg);
			
			append(p_msg);
		}
	}
}
