/*
 * Produces export file names of the form "ss-<timestamp>-<sequence>" with an optional extension,
 * for example "ss-<timestamp>-0.csv" for extension "csv", and no suffix when extension is missing.
 * The timestamp and a process-wide counter are read together under one lock, so concurrent calls
 * get distinct sequence numbers.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.TimeStamp;

// --- <<IS-END-IMPORTS>> ---

public final class filename

{
	// ---( internal utility methods )---

	final static filename _instance = new filename();

	static filename _newInstance() { return new filename(); }

	static filename _cast(Object o) { return (filename)o; }

	// ---( server methods )---




	public static final void generate (IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(generate)>> ---
		IDataCursor pipelineCursor = pipeline.getCursor();
		String extension = IDataUtil.getString( pipelineCursor, "extension" );
		String	suffix = ( extension == null ? "" : "." + extension );
		
		IDataUtil.put( pipelineCursor, "targetFileName", "ss-" + getNextId() + suffix );
		pipelineCursor.destroy();
		// --- <<IS-END>> ---

                
	}
	// --- <<IS-START-SHARED>> ---
	private static TimeStamp	xIdGenerator = new TimeStamp();
	/**
	 * Counts every name generated since class load; as an int it wraps to negative after
	 * Integer.MAX_VALUE.
	 */
	private static int			xSequence = 0;
	
	private static String getNextId()
	{

		String	result = null;
		
		synchronized ( xIdGenerator )
		{
			result = xIdGenerator.getValue( 10 ) + "-" + xSequence++;
		}
		
		return result;
	}
	// --- <<IS-END-SHARED>> ---
}
