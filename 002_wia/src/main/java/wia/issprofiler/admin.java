/*
 * Lifecycle and status services for the profiler package. On startup, initialize creates a
 * dedicated ACL group and assigns it to the package's folders, then registerSolution asks the
 * server UI to list the profiler, naming getSolutionInfo as the callback that supplies the menu
 * entry. start and stop switch the profiler on and off through ServiceProfiler, shutdown also
 * deactivates it, and getStatus reports whether it is active and whether its library loaded.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.oblano.amabr.util.ExceptionHandler;
import com.oblano.wm.is.profiler.ServiceProfiler;
import com.oblano.wm.is.util.ACLAdmin;

public final class admin

{
	// ---( internal utility methods )---

	final static admin _instance = new admin();

	static admin _newInstance() { return new admin(); }

	static admin _cast(Object o) { return (admin)o; }

	// ---( server methods )---




	public static final void getSolutionInfo (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSolutionInfo)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		IDataCursor xPipelineCursor = pipeline.getCursor();
		
		// Fixed values for the entry the server UI shows; the url is relative.
		IDataUtil.put( xPipelineCursor, "name",   "issprofiler" );
		IDataUtil.put( xPipelineCursor, "text",   "Service Profiler" );
		IDataUtil.put( xPipelineCursor, "url",    "../WiaServiceProfiler" );
		IDataUtil.put( xPipelineCursor, "target", "Service Profiler" );
		
		xPipelineCursor.destroy();
		// --- <<IS-END>> ---

                
	}



	public static final void getStatus (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getStatus)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [o] field:0:required stackTrace
		// [o] field:0:required isStarted {"false","true"}
		// [o] field:0:required isLoaded {"false","true"}
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		try
		{
			// Both the activity check and the library check can throw if the profiler classes
			// themselves cannot be loaded; the catch below handles that case.
			IDataUtil.put(xPipeline_CUR, "isStarted", new Boolean(ServiceProfiler.isActive()));

			boolean xIsLibraryLoaded = ServiceProfiler.isLibraryLoaded();
			// When the library did not load, the stored load error is logged and also returned as
			// stackTrace so the caller can show why.
			if (!xIsLibraryLoaded)
			{
				String xStackTrace = ExceptionHandler.stackTraceToString(ServiceProfiler.getLibraryLoadError());
				Debug.log(8, "ISSPROF", xStackTrace);
				IDataUtil.put(xPipeline_CUR, "stackTrace", xStackTrace);
			}
			IDataUtil.put(xPipeline_CUR, "isLoaded", new Boolean(xIsLibraryLoaded));
			
		}
		catch(Throwable te)
		{
			// A missing class means the profiler cannot run at all, so it is reported as neither
			// started nor loaded instead of failing the service; any other error is rethrown.
			if (te instanceof NoClassDefFoundError)
			{
				IDataUtil.put(xPipeline_CUR, "isStarted", new Boolean(false));
				IDataUtil.put(xPipeline_CUR, "isLoaded", new Boolean(false));
				Debug.log(8, "ISSPROF", ExceptionHandler.stackTraceToString(te));
			}
			else
				throw new ServiceException(te);
		}
		finally
		{
			xPipeline_CUR.destroy();
		}		
		// --- <<IS-END>> ---

                
	}



	public static final void initialize (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(initialize)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		String xACLGroupName = "WiaServiceProfilers";
		
		// Runs only when the group is absent, so on later startups ACL settings already made by an
		// administrator are left as they are.
		if (ACLManager.getGroup(xACLGroupName) == null)
		{
			ACLAdmin.createACL(xACLGroupName, new String[]{"Administrators","Developers"}, null);
		
			String[] xFolderNames = new String[]{ "wia.issprofiler", "wia.pub.issprofiler" };
		
			for (int xIdx = 0; xIdx < xFolderNames.length; xIdx++)
				ACLManager.setAclGroup(xFolderNames[xIdx], "WiaServiceProfilers");
			
			// The startup and shutdown services get the Internal ACL instead of the new group.
			ACLManager.setAclGroup("wia.issprofiler.admin:startup", "Internal"); 
			ACLManager.setAclGroup("wia.issprofiler.admin:shutdown", "Internal");
		}
		// --- <<IS-END>> ---

                
	}



	public static final void registerSolution (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(registerSolution)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		IData xIN_Param = IDataFactory.create();
		IDataCursor xIN_Cursor = xIN_Param.getCursor();
		// The server UI calls this service back to get the name, text, url and target of the
		// entry.
		xIN_Cursor.insertAfter( "callback", "wia.issprofiler.admin:getSolutionInfo" );
		xIN_Cursor.destroy();
		
		try
		{
			Service.doInvoke( "wm.server.ui", "addSolution", xIN_Param );
		}
		catch( Exception exn )
		{
			// Only the original exception's message is carried into the ServiceException.
			throw new ServiceException( "Error while registering IS Service Profiler: '" + exn.getMessage() + "'" );
		}
		// --- <<IS-END>> ---

                
	}



	public static final void shutdown (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(shutdown)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// The package's shutdown service: profiling stops with the package.
		ServiceProfiler.deactivate();
		// --- <<IS-END>> ---

                
	}



	public static final void start (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(start)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		try 
		{
			ServiceProfiler.activate();
		}
		catch( Exception e ) 
		{
			// Any activation failure reaches the caller as a ServiceException with the same
			// message.
			throw new ServiceException( e.getMessage() );
		}
		// --- <<IS-END>> ---

                
	}



	public static final void startup (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(startup)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// The package's startup service: ACLs first, then the entry in the solutions menu.
		initialize(pipeline);
		registerSolution(pipeline);
		// --- <<IS-END>> ---

                
	}



	public static final void stop (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(stop)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		ServiceProfiler.deactivate();
		// --- <<IS-END>> ---

                
	}
}
