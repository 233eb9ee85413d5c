/*
 * Reports the version of the package that owns the running service: getInfo puts the full version
 * text and its numeric major and minor parts into the pipeline. Each getter calls checkVersion
 * first, which reads the package's version property once and caches all three values in static
 * fields for later calls.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;

public final class about

{
	// ---( internal utility methods )---

	final static about _instance = new about();

	static about _newInstance() { return new about(); }

	static about _cast(Object o) { return (about)o; }

	// ---( server methods )---




	public static final void getInfo (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getInfo)>> ---
    	// @sigtype java 3.5
    	IDataCursor xPipeLine_CUR = pipeline.getCursor();
    
    	IDataUtil.put(xPipeLine_CUR, "version", getVersionId());
    	IDataUtil.put(xPipeLine_CUR, "version_major", new Integer(getVersionMajor()));
    	IDataUtil.put(xPipeLine_CUR, "version_minor", new Integer(getVersionMinor()));
    
    	xPipeLine_CUR.destroy();
    
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	// ease getters
	private static String mphVersionId    = null;
	public  static String getVersionId(){ checkVersion(); return mphVersionId; }    
	
	private static int    mphVersionMajor = -1;
	public  static int    getVersionMajor(){ checkVersion(); return mphVersionMajor; } 
	
	private static int    mphVersionMinor = -1;
	public  static int    getVersionMinor(){ checkVersion(); return mphVersionMinor; }
	
	private static void checkVersion() 
	{
		// A non-null id, including one marked invalid, means the lookup already ran; if the
		// package could not be found, the id stays null and the lookup is tried again on the next
		// call.
		if( mphVersionId != null ) return;
		
		com.wm.app.b2b.server.Package xPackage = PackageManager.getPackage( getCurrentPackageName() );
		
		if (xPackage != null)
		{
			// Compute version string
			StringOfItems xVersionItems = new StringOfItems((String) xPackage.getProperty("version"),".");
	
			try {
				xVersionItems.setDropLastSeparator(true);
				// For a version of "3.2.1" the items split on "." give major 3 and minor 2; any
				// further items are not parsed.
				mphVersionMajor   = Integer.parseInt(xVersionItems.valueOf(0));
				mphVersionMinor   = Integer.parseInt(xVersionItems.valueOf(1));
				mphVersionId      = xVersionItems.toString();
			} 
			catch (Exception ex) 
			{
				// A non-numeric or missing part, as in "3.x", sets both numbers to -1 and marks
				// the text as invalid.
				mphVersionMajor   = -1;
				mphVersionMinor   = -1;
				mphVersionId      = xVersionItems.toString() + " (invalid)";
			}
		}
	}
	
	// retrieve core data
	private static String getCurrentPackageName() { return Service.getServiceEntry().getPackage().getName(); }
	// --- <<IS-END-SHARED>> ---
}
