/*
 * Holds the profiler's settings from the package's config/issprof.cnf in a static Properties
 * object that is loaded on first use. getProperty and setProperty work on that in-memory copy, and
 * only save writes it back to the file, so a set value is not kept in the file unless save runs
 * afterwards.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class properties

{
	// ---( internal utility methods )---

	final static properties _instance = new properties();

	static properties _newInstance() { return new properties(); }

	static properties _cast(Object o) { return (properties)o; }

	// ---( server methods )---




	public static final void getProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getProperty)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required name
		// [o] field:0:required value
		loadProperties(false);
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xPropertyName = IDataUtil.getString(xPipeline_CUR, "name");
		// Without a name nothing is looked up and no value is returned.
		if (xPropertyName != null)
		{
			boolean xIsReloaded  = false;
			String  xPropertyValue = null;
			
			// on a miss, reload the file once and look again
			while (true)
			{
				xPropertyValue = mConfigData.getProperty( xPropertyName );
				if ( (null != xPropertyValue) || xIsReloaded )
					break;
				xIsReloaded = true;
				loadProperties(xIsReloaded);
			}
			
	
			// this will skip null values returned by getProperty()
			if ( null != xPropertyValue )
				IDataUtil.put(xPipeline_CUR, "value", xPropertyValue);
		}
		
		xPipeline_CUR.destroy();
		// --- <<IS-END>> ---

                
	}



	public static final void save (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(save)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		if (mConfigData != null)
		{		
			// Runs only after something loaded the properties; otherwise no file is written.
			try
			{
				FileOutputStream xConfigStream = new FileOutputStream( getConfigFile() );
				mConfigData.store(xConfigStream, "IS Service Profiler Properties");
				xConfigStream.close();	
		     }
			catch( Exception e )
			{
				throw new ServiceException( e.getMessage() );
			}
		}
		// --- <<IS-END>> ---

                
	}



	public static final void setProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setProperty)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required name
		// [i] field:0:required value
		loadProperties(false);
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String xPropertyName = IDataUtil.getString(xPipeline_CUR, "name");
		String xPropertyValue = IDataUtil.getString(xPipeline_CUR, "value");
		
		// The change stays in memory until save is called.
		mConfigData.setProperty( xPropertyName, xPropertyValue );
	
		xPipeline_CUR.destroy();	
		
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	// Wrap up the configuration
	private static Properties mConfigData       = null;
	private static String     mphConfigFileName = null;
	
	
	public static void loadProperties(boolean forceReload) throws ServiceException
	{
		// A loaded copy is reused unless a reload is forced, as getProperty does after a miss.
		if (mConfigData != null && !forceReload)
			return;
	
		try
		{
			FileInputStream xConfigStream = new FileInputStream( getConfigFile() );
			
			// A reload keeps the values set since the last save.
			Properties xConfigData = new Properties();
			xConfigData.load(xConfigStream);
			// For example, with an unsaved a=1 in memory and a=2, b=3 in the file, the reload
			// leaves a=1 and b=3.
			if (mConfigData != null)
				xConfigData.putAll(mConfigData);
			mConfigData = xConfigData;
			// A failed close is ignored, as the data has already been read.
			try{xConfigStream.close();}catch(IOException ioe){}
		}
		catch(Exception e)
		{
			throw new ServiceException( e.getMessage() );
		}
	}
	
	private static File getConfigFile() throws Exception
	{
		File xResult = new File(getConfigFileName());
		// Creates an empty file when none exists, so the first load and save find a file to open.
		xResult.createNewFile();
		return xResult;
	}
	
	public static String getConfigFileName()
	{
		// The path is relative to the server's working directory and is fixed by the package of
		// the first calling service.
		if (mphConfigFileName == null)
			mphConfigFileName    = "packages" + File.separator + InvokeState.getCurrentService().getPackage().getName() + File.separator + "config" + File.separator + "issprof.cnf";
		return mphConfigFileName;
	}
	// --- <<IS-END-SHARED>> ---
}
