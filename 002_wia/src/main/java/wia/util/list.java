package wia.util;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Vector;

/**
 * Host Java service that lists a package's service names, optionally filtered by service type.
 */
public final class list

{
	// ---( internal utility methods )---

	final static list _instance = new list();

	static list _newInstance() { return new list(); }

	static list _cast(Object o) { return (list)o; }

	// ---( server methods )---




	public static final void packageServices (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(packageServices)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required package
		// [i] field:0:required filter
		// [o] field:1:required services
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		String xPackageName = IDataUtil.getString( xPipeline_CUR, "package" );
		// A null filter matches neither "ALL" nor any service type, so the result is an empty
		// list.
		String xFilter = IDataUtil.getString( xPipeline_CUR, "filter" );
		
		com.wm.app.b2b.server.Package xPackage = PackageManager.getPackage( xPackageName );
		
		// An unknown package returns no services list at all.
		if ( xPackage != null )
		{
			BaseService[] xServices = xPackage.getServices();
			Vector xServiceNames = new Vector();
			
			// "ALL" lists every service; any other filter keeps only the services of that type.
			for ( int xIdx = 0; xIdx < xServices.length; xIdx++ )
			{
				// The type comparison is case-sensitive and needs an exact match.
				if ( "ALL".equals( xFilter ) || xServices[xIdx].getServiceType().equals( xFilter ) )
					xServiceNames.add( xServices[xIdx].getNSName() );
			}
			
			// Names are sorted so callers get a stable order. If nothing matches, an empty array
			// is still put.
			String[] xResult = (String[]) xServiceNames.toArray( new String[0] );
			Arrays.sort( xResult );
			IDataUtil.put( xPipeline_CUR, "services", xResult );
		}
		
		// The cursor is destroyed on both paths, whether or not the package was found.
		xPipeline_CUR.destroy();
		// --- <<IS-END>> ---

                
	}
}
