package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// --- <<IS-END-IMPORTS>> ---

public final class threadDump

{
	// ---( internal utility methods )---

	final static threadDump _instance = new threadDump();

	static threadDump _newInstance() { return new threadDump(); }

	static threadDump _cast(Object o) { return (threadDump)o; }

	// ---( server methods )---




	public static final void toDocument (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(toDocument)>> ---
		IDataCursor pipelineCursor = pipeline.getCursor();
		// A missing source leaves the pipeline untouched, with no target and no log entry.
		IData		source         = IDataUtil.getIData( pipelineCursor, "source" );
		
		try
		{
			if ( source != null )
			{
				IDataCursor  source_CUR     = source.getCursor();
				// Every converted field comes from attributes and children of this node; nothing
				// else under source is read.
				IData		 serviceCounters = IDataUtil.getIData( source_CUR, "service-counters" );
				
				if ( serviceCounters != null )
				{
					// target is placed in the pipeline only after every field has converted, so a
					// parse failure midway leaves no partial target behind.
					IData 		target 	    = IDataFactory.create();
					IDataCursor target_CUR 	= target.getCursor();
					IDataCursor serviceCounters_CUR = serviceCounters.getCursor();
					
					IDataUtil.put( target_CUR, "SampleKey", IDataUtil.getString( serviceCounters_CUR, "@sample-key" ) );
					IDataUtil.put( target_CUR, "ServerName", IDataUtil.getString( serviceCounters_CUR, "@server-name" ) );
					IDataUtil.put( target_CUR, "SampleBeginTime", toDate( IDataUtil.getString( serviceCounters_CUR, "@sample-begin-time" ) ) );
					IDataUtil.put( target_CUR, "SampleEndTime", toDate( IDataUtil.getString( serviceCounters_CUR, "@sample-end-time" ) ) );	
					// RunningThreads may be null when running-threads is absent or holds no
					// running-thread entries; that case is logged, not thrown.
					IDataUtil.put( target_CUR, "RunningThreads", getRunningThreads( IDataUtil.getIData( serviceCounters_CUR, "running-threads" ) ) );
					
					target_CUR.destroy();
					serviceCounters_CUR.destroy();
					
					// return the converted document as target.
					IDataUtil.put( pipelineCursor, "target", target );
				}
				else
				{
					// Without service-counters the service still completes normally but returns no
					// target.
					Debug.log( 8, "ISSPROF:assertion", "'service-counters' is null." );
				}
				
				source_CUR.destroy();
			}
		}
		catch( Exception e )
		{
			// The stack trace goes to standard error, and only the message is carried into the
			// ServiceException; the cause is not chained.
			e.printStackTrace();
			throw new ServiceException( e.getMessage() );
		}
		finally
		{
			// The pipeline cursor is released on every path, including failures.
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}
	// --- <<IS-START-SHARED>> ---
	private final static int	PACKAGENAME_IDX = 0;
	/**
	 * Index constants for the two-element array returned by getParsedServiceName.
	 */
	private final static int	SERVICENAME_IDX = 1;

	/**
	 * Splits a qualified service name at its first slash into package and service parts. For
	 * example, "pkgA/folder:svc" gives {"pkgA", "folder:svc"}, "folder:svc" gives {null,
	 * "folder:svc"} and null gives {null, null}. Only the first slash splits, so "a/b/c" gives
	 * {"a", "b/c"}.
	 */
	private static String[] getParsedServiceName(String serviceName)
	{
		String[] 	  result = { null, null };

		if ( serviceName != null )
		{
			int   separatorAt = serviceName.indexOf( "/" );
			
			if ( separatorAt == -1 )
			{
				result[SERVICENAME_IDX] = serviceName;
			}
			else
			{
				result[PACKAGENAME_IDX] = serviceName.substring( 0, separatorAt );
				result[SERVICENAME_IDX] = serviceName.substring( separatorAt + 1 );
			}
		}

		return result;
	}
	
	private static String getServiceName( String serviceName )
	{
		String 		  result = null;
		
		if ( serviceName != null &&
		 	 !serviceName.equals( "null" ) )
		{
			int   separatorAt = serviceName.indexOf( "/" );
			
			if ( separatorAt == -1 )
			{
				result = serviceName;
			}
			else
			{
				result = serviceName.substring( separatorAt + 1 );
			}
		}
	
		return result;
	}
	
	private static Date toDate( Long value )
		throws ParseException
	{
		return new Date( value.longValue() );
	}
	
	/**
	 * A new SimpleDateFormat per call keeps concurrent service calls from sharing one formatter,
	 * which SimpleDateFormat does not support. Parsing uses the default time zone. A null value
	 * throws NullPointerException, and text not matching "yyyy-MM-dd HH:mm:ss.SSS" from its start
	 * throws ParseException.
	 */
	private static Date toDate( String value )
		throws ParseException
	{
		Date					valueAsDate = null;
		SimpleDateFormat		sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		
		valueAsDate = sdf.parse( value );
	
		return valueAsDate;
	}
	
	/**
	 * Null or non-numeric text such as "12ms" throws NumberFormatException, which is why optional
	 * counters go through putOptionalLong instead.
	 */
	private static Long toLong( String value )
		throws NumberFormatException
	{
		return new Long( value );
	}
	
	/**
	 * Returns one converted document per running-thread entry, in input order, or null when the
	 * node or its array is missing or empty.
	 */
	private static IData[] getRunningThreads( IData content )
		throws NumberFormatException, ParseException
	{
		IData[]		  result = null;
		
		if ( content != null )
		{
			IDataCursor 	content_CUR = content.getCursor();
			IData[]			runningThreadElems =
								IDataUtil.getIDataArray( content_CUR, "running-thread" );
		
			if ( runningThreadElems != null &&
				 runningThreadElems.length > 0 )
			{
				result = new IData[runningThreadElems.length];
					
				for ( int n=0;n<runningThreadElems.length;n++ )
				{
					result[n] = getRunningThread( runningThreadElems[n] );
				}
			}
			else
			{
				Debug.log( 8, "ISSPROF:assertion", "'running-thread' array is null or empty." );
			}
			
			content_CUR.destroy();
		}
		else
		{
			Debug.log( 8, "ISSPROF:assertion", "'running-threads' is null." );
		}
	
		return result;
	}
	
	/**
	 * Builds a thread entry holding its name, last event time and CPU nanoseconds. It then adds
	 * the root invocation from counters/invocation and the call stack from call-stack/frame; an
	 * absent counters or call-stack node simply omits RootInvocation or CallStack.
	 */
	private static IData getRunningThread( IData content )
	throws NumberFormatException, ParseException
	{
		IData			result = null;
		
		if ( content != null )
		{
			result = IDataFactory.create();
			
			IDataCursor result_CUR = result.getCursor();
			IDataCursor content_CUR = content.getCursor();
		
			IDataUtil.put( result_CUR, "Name", IDataUtil.getString( content_CUR, "@thread-name" ) );
			IDataUtil.put( result_CUR, "LastEventBeginTime", toDate( IDataUtil.getString( content_CUR, "@lastevent-system-time" ) ) );
			// Required: a missing CPU time attribute throws NumberFormatException and fails the
			// whole conversion.
			IDataUtil.put( result_CUR, "LastEventBeginCPUNanos", toLong( IDataUtil.getString( content_CUR, "@lastevent-threadcpu-time-ns" ) ) );
			
			IData 	invocation = IDataUtil.getIData( content_CUR, "counters" );
			
			if ( invocation != null )
			{
				IDataCursor invocation_CUR = invocation.getCursor();
				
				// Only the single invocation child of counters is taken here; deeper levels are
				// reached recursively inside getInvocation.
				IDataUtil.put( result_CUR, "RootInvocation", getInvocation( IDataUtil.getIData( invocation_CUR, "invocation" ) ) );
				
				invocation_CUR.destroy();
			}
			
			// The same variable is reused for the call-stack node.
			invocation = IDataUtil.getIData( content_CUR, "call-stack" );
			
			if ( invocation != null )
			{
				IDataCursor invocation_CUR = invocation.getCursor();
				
				IDataUtil.put( result_CUR, "CallStack", getCallStack( IDataUtil.getIDataArray( invocation_CUR, "frame" ) ) );
				
				invocation_CUR.destroy();
			}
			
			content_CUR.destroy();
			result_CUR.destroy();
		}
		else
		{
			Debug.log( 8, "ISSPROF:assertion", "'running-thread' element is null." );
		}
	
		return result;
	}
	
	/**
	 * Maps frames one to one, in order; a null or empty array yields null plus a log entry.
	 */
	private static IData[] getCallStack( IData[] content )
		throws NumberFormatException, ParseException
	{
		IData[] 	  result = null;
		
		if ( content != null &&
			 content.length > 0 )
		{
			result = new IData[content.length];
			
			for ( int n=0;n<content.length;n++ )
			{
				result[n] = getStackFrame( content[n] );
			}
		}
		else
		{
			Debug.log( 8, "ISSPROF:assertion", "'frame' array is null or empty." );
		}
	
		return result;	
	}
	
	/**
	 * A frame records split package and service names, begin time and begin CPU nanoseconds; the
	 * time and nanosecond values must parse.
	 */
	private static IData getStackFrame( IData content )
		throws NumberFormatException, ParseException
	{
		IData				result = null;
		
		if ( content != null )
		{
			result = IDataFactory.create();

			IDataCursor result_CUR = result.getCursor();
			IDataCursor content_CUR = content.getCursor();
		
			String[]	serviceName = getParsedServiceName( IDataUtil.getString( content_CUR, "@service" ) );
			IDataUtil.put( result_CUR, "PackageName", serviceName[PACKAGENAME_IDX] );
			IDataUtil.put( result_CUR, "ServiceName", serviceName[SERVICENAME_IDX] );
		
			IDataUtil.put( result_CUR, "BeginTime", toDate( IDataUtil.getString( content_CUR, "@begin-system-time" ) ) );
			IDataUtil.put( result_CUR, "BeginCPUNanos", toLong( IDataUtil.getString( content_CUR, "@begin-threadcpu-time-ns" ) ) );
		
			content_CUR.destroy();
			result_CUR.destroy();
		}
		else
		{
			Debug.log( 8, "ISSPROF:assertion", "'frame' element is null." );
		}
	
		return result;	
	}
	
	/**
	 * Same mapping as getCallStack for invocation arrays, but a null or empty array yields null
	 * without logging.
	 */
	private static IData[] getInvocations( IData[] content )
		throws NumberFormatException
	{
		IData[] 	  result = null;
		
		if ( content != null &&
			 content.length > 0 )
		{
			result = new IData[content.length];
			
			for ( int n=0;n<content.length;n++ )
			{
				result[n] = getInvocation( content[n] );
			}
		}
		
		return result;	
	}
	
	/**
	 * Converts one invocation and recurses into child-invocations, so the depth of the result
	 * mirrors the input tree; null input returns null. Call count, exception count, elapsed and
	 * CPU totals are required, while the min and max values are optional.
	 */
	private static IData getInvocation( IData content )
		throws NumberFormatException
	{
		IData 		  result = null;
		
		if ( content != null )
		{
			result = IDataFactory.create();
			IDataCursor result_CUR = result.getCursor();
			IDataCursor content_CUR = content.getCursor();
		
			String[]	serviceName = getParsedServiceName( IDataUtil.getString( content_CUR, "@service" ) );
			IDataUtil.put( result_CUR, "PackageName", serviceName[PACKAGENAME_IDX] );
			IDataUtil.put( result_CUR, "ServiceName", serviceName[SERVICENAME_IDX] );
			
			// Only the service part of the caller is kept, so the calling package is dropped;
			// CallingServiceName is omitted when @calling-service is absent.
			serviceName = getParsedServiceName( IDataUtil.getString( content_CUR, "@calling-service" ) );
			String value = serviceName[SERVICENAME_IDX];
			if ( value != null )
			{
				IDataUtil.put( result_CUR, "CallingServiceName", value );
			}
				
			IDataUtil.put( result_CUR, "ElapsedMillis", toLong( IDataUtil.getString( content_CUR, "@elapsed-ms" ) ) );
			IDataUtil.put( result_CUR, "CPUNanos", toLong( IDataUtil.getString( content_CUR, "@cpu-ns" ) ) );
			IDataUtil.put( result_CUR, "CallCount", toLong( IDataUtil.getString( content_CUR, "@call-count" ) ) );
			IDataUtil.put( result_CUR, "ExceptionCount", toLong( IDataUtil.getString( content_CUR, "@exception-count" ) ) );
			
		// --- AGGREGATION
			putOptionalLong( result_CUR, "MinElapsedMillis", content_CUR, "@min-elapsed-ms" );
			putOptionalLong( result_CUR, "MaxElapsedMillis", content_CUR, "@max-elapsed-ms" );
			putOptionalLong( result_CUR, "MinCPUNanos", content_CUR, "@min-cpu-ns" );
			putOptionalLong( result_CUR, "MaxCPUNanos", content_CUR, "@max-cpu-ns" );
		
			IData childInvocations = IDataUtil.getIData( content_CUR, "child-invocations" );
			
			if ( childInvocations != null )
			{
				IDataCursor childInvocations_CUR = childInvocations.getCursor();
				IDataUtil.put( result_CUR, "ChildInvocations", getInvocations( IDataUtil.getIDataArray( childInvocations_CUR, "invocation" ) ) );
				childInvocations_CUR.destroy();
			}
		
			content_CUR.destroy();
			result_CUR.destroy();
		}
	
		return result;
	}
	
	private static void putOptionalLong( IDataCursor target, String toKey, IDataCursor from, String fromKey )
		throws NumberFormatException
	{
		String value = null;
				
		if ( (value = IDataUtil.getString( from, fromKey )) != null )
		{
			IDataUtil.put( target, toKey, toLong( value ) );				
		}
	}
	// --- <<IS-END-SHARED>> ---
}
