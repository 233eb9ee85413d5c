package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class snapshot
{
	static final snapshot _instance = new snapshot();

	static snapshot _newInstance() {
		return new snapshot();
	}

	static snapshot _cast(Object o) {
		return (snapshot) o;
	}

	/**
	*
	* Converts raw snapshot data into an intermediate document model
	*
	* @param pipeline_wrapper - The parent document containing the following parameter:
	*
	*			source	IData	Raw snapshot data containing the following hierarchy:
	*
	*								service-counters
	*									@sample-key				String
	*									@server-name				String
	*									@sample-begin-time	String
	*									@sample-end-time		String
	*									invocation[]
	*										@service					 String
	*										@calling-service	 String
	*										@elapsed-ms				 Long
	*										@cpu-ns						 Long
	*										@call-count				 Long
	*										@exception-count	 Long
	*										@min-elapsed-ms		 Long
	*										@max-elapsed-ms		 Long
	*										@min-cpu-ns				 Long
	*										@max-cpu-ns				 Long
	*										@unlicensed 			 Boolean
	*										@aggregated-count	 Long
	*										
	*										child-invocations
	*											...
	*
	* @return undefined
	*
	*/
	public static final void toDocument (IData pipeline_wrapper) throws ServiceException {
		// Leaves "target" unset when "source" or "service-counters" is missing. A bad date or
		// number fails the whole conversion.
		IDataCursor xPipelineCursor = pipeline_wrapper.getCursor();

		IData xSource = IDataUtil.getIData(xPipelineCursor, "source");
		IData xTarget = null;

		try {
			if (xSource != null) {
				IDataCursor xSourceCursor = xSource.getCursor();
					
				IData x_service_counters = IDataUtil.getIData(xSourceCursor, "service-counters");
				if (x_service_counters != null) {
					xTarget = IDataFactory.create();
					IDataCursor xTargetCursor = xTarget.getCursor();
					
					IDataCursor x_service_countersCursor = x_service_counters.getCursor();
					// sample key
					IDataUtil.put(xTargetCursor, "SampleKey", IDataUtil.getString(x_service_countersCursor, "@sample-key"));
					
					// server name
					IDataUtil.put(xTargetCursor, "ServerName", IDataUtil.getString(x_service_countersCursor, "@server-name"));
					
					// sample begin time
					IDataUtil.put(xTargetCursor, "SampleBeginTime", toDate(IDataUtil.getString(x_service_countersCursor, "@sample-begin-time")));
					
					// sample end time
					IDataUtil.put(xTargetCursor, "SampleEndTime", toDate(IDataUtil.getString(x_service_countersCursor, "@sample-end-time")));
					
					// root invocations
					IDataUtil.put(xTargetCursor, "RootInvocations", getInvocations(IDataUtil.getIDataArray(x_service_countersCursor, "invocation")));
					
					// destroy cursor
					xTargetCursor.destroy();
					x_service_countersCursor.destroy();
					
					// update pipeline
					IDataUtil.put(xPipelineCursor, "target", xTarget);
				}
				
				// destroy cursor
				xSourceCursor.destroy();
			}
		} catch (Exception e) {
			// Date and number parse errors arrive here, and only their message text is carried
			// into the ServiceException.
			throw new ServiceException(e.getMessage());
		} finally {
			xPipelineCursor.destroy();
		}
	}
		
	
	// private methods
	/**
	*
	* Extracts the service name from a raw name of the format package/service
	*
	* @param fullServiceName raw service name from snapshot document
	*
	* @return String
	*
	*/
	private static String getServiceName (String fullServiceName) {
		String xResult = null;
		
		// The literal string "null" is treated the same as a missing calling service.
		if (fullServiceName != null && !(fullServiceName.equals("null"))) {
			int xSeparatorPosition = fullServiceName.indexOf("/");
			if (xSeparatorPosition == -1) {
				xResult = fullServiceName;
			} else {
				// Only the text after the first slash is kept. For example, "pkg/svc" gives "svc"
				// and "a/b/c" gives "b/c".
				xResult = fullServiceName.substring(xSeparatorPosition + 1);
			}
		}
		
		return xResult;
	}
	
	/**
	*
	* Converts a raw date string into a Date instance.
	*
	* @param dateString  yyyy-MM-dd HH:mm:ss.SSS
	*
	* @return java.util.Date
	*
	*/
	private static Date toDate (String dateString) throws ParseException {
		Date xResult = null;

		SimpleDateFormat xDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		// The formatter is lenient by default, so out-of-range fields roll over instead of
		// failing. Text after the milliseconds is ignored.
		xResult = xDateFormat.parse(dateString);
	
		return xResult;
	}
	
	/**
	*
	* Converts a String instance into a Long instance.
	*
	* @param numberString  A string representing a number
	*
	* @return java.lang.Long
	*
	*/
	private static Long toLong (String numberString) throws NumberFormatException {
		// A missing attribute reaches here as null, and Long then throws NumberFormatException. So
		// every numeric attribute must be present.
		return new Long(numberString);
	}
	
	/**
	*
	* Returns a list of IData invocations
	*
	* @param invocations  The raw invocation list
	*
	* @return IData[]
	*
	*/
	private static IData[] getInvocations (IData[] invocations) throws NumberFormatException {
		IData[] xResult = null;
		
		// A null or empty list yields null, not an empty array, so "RootInvocations" and
		// "ChildInvocations" may hold null.
		if (invocations != null && invocations.length > 0) {
			xResult = new IData[invocations.length];
			for (int xIdx=0; xIdx<invocations.length; xIdx++) {
				// The recursion through getInvocation is as deep as the nesting of
				// child-invocations.
				xResult[xIdx] = getInvocation(invocations[xIdx]);
			}
		}
		
		return xResult;
	}

	/**
	*
	* Returns IData representing a single invocation node.
	*
	* @param invocation  a raw IData invocation
	*
	* @return IData
	*
	*/
	private static IData getInvocation (IData invocation) throws NumberFormatException {
		IData xResult = null;
		
		if (invocation != null) {
			xResult = IDataFactory.create();
			IDataCursor xResultCursor = xResult.getCursor();

			IDataCursor xInvocationCursor = invocation.getCursor();
			
			// service name
			String xFullServiceName = IDataUtil.getString(xInvocationCursor, "@service");
			// Without "@service", both keys are left out. With no slash, PackageName is stored as
			// null. For example, "pkg/svc" gives PackageName "pkg" and ServiceName "svc". Unlike
			// getServiceName, the string "null" is kept as a name.
			if (xFullServiceName != null) {
				int xSeparatorPosition = xFullServiceName.indexOf("/");
				String xServiceName = null;
				String xPackageName = null;
				if (xSeparatorPosition == -1) {
					xServiceName = xFullServiceName;
				} else {
					xPackageName = xFullServiceName.substring(0, xSeparatorPosition);
					xServiceName = xFullServiceName.substring(xSeparatorPosition + 1);
				}
	
				IDataUtil.put(xResultCursor, "ServiceName", xServiceName);
				IDataUtil.put(xResultCursor, "PackageName", xPackageName);
			}
			
			// calling service name
			String xCallingServiceName = getServiceName(IDataUtil.getString(xInvocationCursor, "@calling-service"));
			if (xCallingServiceName != null) {
				IDataUtil.put(xResultCursor, "CallingServiceName", xCallingServiceName);
			}
			
			// elapsed millis
			IDataUtil.put(xResultCursor, "ElapsedMillis", toLong(IDataUtil.getString(xInvocationCursor, "@elapsed-ms")));
			
			// CPU nanos
			IDataUtil.put(xResultCursor, "CPUNanos", toLong(IDataUtil.getString(xInvocationCursor, "@cpu-ns")));
			
			// Call count
			IDataUtil.put(xResultCursor, "CallCount", toLong(IDataUtil.getString(xInvocationCursor, "@call-count")));
			
			// exception count
			IDataUtil.put(xResultCursor, "ExceptionCount", toLong(IDataUtil.getString(xInvocationCursor, "@exception-count")));
			
			// min elapsed millis
			IDataUtil.put(xResultCursor, "MinElapsedMillis", toLong(IDataUtil.getString(xInvocationCursor, "@min-elapsed-ms")));
			
			// max elapsed millis
			IDataUtil.put(xResultCursor, "MaxElapsedMillis", toLong(IDataUtil.getString(xInvocationCursor, "@max-elapsed-ms")));
			
			// min cpu nanos
			IDataUtil.put(xResultCursor, "MinCPUNanos", toLong(IDataUtil.getString(xInvocationCursor, "@min-cpu-ns")));
			
			// max cpu nanos
			IDataUtil.put(xResultCursor, "MaxCPUNanos", toLong(IDataUtil.getString(xInvocationCursor, "@max-cpu-ns")));
			
			// unlicensed
			String xIsUnlicensedStr = IDataUtil.getString(xInvocationCursor, "@unlicensed");
			if (null != xIsUnlicensedStr) {
				// Only "true", in any case, gives true. Any other value leaves out both
				// IsUnlicensed and AggregatedCount.
				Boolean xIsUnlicensed = new Boolean(xIsUnlicensedStr);
				
				if (xIsUnlicensed.booleanValue()) {
					IDataUtil.put(xResultCursor, "IsUnlicensed", xIsUnlicensed);
					// "@aggregated-count" is read only for unlicensed invocations, but for those
					// it must be present.
					IDataUtil.put(xResultCursor, "AggregatedCount", toLong(IDataUtil.getString(xInvocationCursor, "@aggregated-count")));
				}
			}
			
			// child invocations
			IData x_child_invocations = IDataUtil.getIData(xInvocationCursor, "child-invocations");
			if (x_child_invocations != null) {
				IDataCursor x_child_invocationsCursor = x_child_invocations.getCursor();
				
				// Each child node wraps its own "invocation" array, in the same shape as
				// service-counters.
				IDataUtil.put(xResultCursor, "ChildInvocations", getInvocations(IDataUtil.getIDataArray(x_child_invocationsCursor, "invocation")));
				
				// destroy cursor
				x_child_invocationsCursor.destroy();
			}
			
			// destroy cursors
			xInvocationCursor.destroy();
			xResultCursor.destroy();
		}
		
		return xResult;
	}

}
