/*
 * Two services that return an XML snapshot of the profiler's data as a stream in $filestream, in
 * the encoding the caller names. getSnapshotStream passes a reset flag along with the snapshot
 * request, and getThreadDumpStream asks for a snapshot that includes a thread dump.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.profiler.tracer.SnapshotParameters;
import com.oblano.wm.is.profiler.ServiceProfiler;

public final class api

{
	// ---( internal utility methods )---

	final static api _instance = new api();

	static api _newInstance() { return new api(); }

	static api _cast(Object o) { return (api)o; }

	// ---( server methods )---




	public static final void getSnapshotStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSnapshotStream)>> ---
    	// @sigtype java 3.5
    	// [i] field:0:required encoding {_,US-ASCII,ISO-8859-1,UTF-8,UTF-16BE,UTF-16LE,UTF-16}
    	// [i] field:0:required reset {"false","true"}
    	// [o] object:0:required $filestream
    	IDataCursor pipelineCursor = pipeline.getCursor();
    
    	String		       encoding	 	 = IDataUtil.getString ( pipelineCursor, "encoding"	   	 );
    	// Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
    	// value means no reset.
    	Boolean     	   reset	 	 = Boolean.valueOf( IDataUtil.getString( pipelineCursor, "reset" ) );
    	
    	if( reset == null )
    	    reset = new Boolean( false );
    	
        try
        {
    	    // The cursor is still open here and is destroyed in finally whether or not the
    	    // snapshot succeeds.
    	    IDataUtil.put( pipelineCursor, "$filestream", 
    	    				ServiceProfiler.takeXmlSnapshot( encoding, reset.booleanValue() ) ); 
        }
        catch( Exception exn )
        {
            throw new ServiceException( exn.getMessage() );
        }
        finally
        {
            pipelineCursor.destroy();
        }
    
    		
		// --- <<IS-END>> ---

                
	}



	public static final void getThreadDumpStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getThreadDumpStream)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required encoding {_,US-ASCII,ISO-8859-1,UTF-8,UTF-16BE,UTF-16LE,UTF-16}
		// [o] object:0:required $filestream
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		String		       encoding	 	 = IDataUtil.getString ( pipelineCursor, "encoding"	   	 );
		
		try
		{
			// Unlike getSnapshotStream, no reset flag is passed; the parameters object only turns
			// on the thread dump.
			IDataUtil.put( pipelineCursor, "$filestream", 
							ServiceProfiler.takeXmlSnapshot( 
									encoding, new SnapshotParameters().withThreadDumpIncluded( true ) ) ); 
		}
		catch( Exception exn )
		{
			// Any failure reaches the caller as a ServiceException carrying only the original
			// message.
			throw new ServiceException( exn.getMessage() );
		}
		finally
		{
			pipelineCursor.destroy();
		}		
		// --- <<IS-END>> ---

                
	}
}
