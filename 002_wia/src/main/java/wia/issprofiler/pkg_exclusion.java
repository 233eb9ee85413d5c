/*
 * Keeps the list of package exclusion patterns, stored as a colon-separated value of
 * package.exclude.patterns in the package's config/admin.cnf. loadPatterns reads the file, gives
 * each pattern a key #1, #2 and so on, and stamps the load with a new load id. getPatterns and
 * setPatterns load the list on first use, and setPatterns edits the in-memory list, which reaches
 * the file only when savePatterns runs. All four services synchronize on the class, so they take
 * turns on the shared static state.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;
import com.oblano.amabr.util.TimeStamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

public final class pkg_exclusion

{
	// ---( internal utility methods )---

	final static pkg_exclusion _instance = new pkg_exclusion();

	static pkg_exclusion _newInstance() { return new pkg_exclusion(); }

	static pkg_exclusion _cast(Object o) { return (pkg_exclusion)o; }

	// ---( server methods )---




	public static final synchronized void getPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getPatterns)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [o] object:1:required patternList
		// [o] field:0:required patternLoadId
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		try
		{
			checkLoadedPatterns();
			
			// An empty list puts neither patternList nor patternLoadId into the pipeline.
			if ( mPatterns.count() > 0)
			{
				IData[] patternList = new IData[mPatterns.count()];
				for(int idx=0; idx<mPatterns.count(); idx++)
				{
					patternList[idx] = IDataFactory.create();
					IDataCursor itemCursor = patternList[idx].getCursor();
					itemCursor.insertAfter("key", mPatterns.keyOf(idx));
					itemCursor.insertAfter("pattern", mPatterns.valueOf(idx));
					itemCursor.destroy();
				}
			
				IDataUtil.put( pipelineCursor, "patternList", patternList );
				IDataUtil.put( pipelineCursor, "patternLoadId", mPatternLoadId.getValue() );
			}
		}
		catch(Exception e)
		{
			throw new ServiceException( e );
		}
		finally
		{
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final synchronized void loadPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(loadPatterns)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		try
		{		
			FileInputStream stream = new FileInputStream(getConfigFile());
			Properties xConfigData = new Properties();
			xConfigData.load(stream);
			mConfigData = xConfigData;
			StringOfItems paths = new StringOfItems(mConfigData.getProperty("package.exclude.patterns"),":");
			// Keys restart at #1 on every load; for "a*:b*" the list becomes #1=a* and #2=b*.
			resetKeyGen();
			mPatterns = new StringOfItems("",":");
			for(int idx=0; idx<paths.count(); idx++)
				mPatterns.set(getNextKey(),paths.valueOf(idx));
			// A new load id marks this numbering, so keys handed out before a reload can be
			// recognised as stale.
			mPatternLoadId = new TimeStamp(new Date());
			stream.close();
		}
		catch(Exception e)
		{
			throw new ServiceException( e );
		}
		finally
		{
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final synchronized void savePatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(savePatterns)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		try
		{
			// Nothing is written before the patterns were loaded; otherwise the other properties
			// read from the file are written back along with the updated pattern list.
			if (mPatterns != null)
			{
				FileOutputStream stream = new FileOutputStream(getConfigFileName());
				
				StringOfItems paths = new StringOfItems("",":");
				paths.setDropLastSeparator(true);
				for(int idx=0; idx<mPatterns.count(); idx++)
					paths.set(mPatterns.valueOf(idx));
					
				mConfigData.setProperty("package.exclude.patterns",paths.toString());
		
				mConfigData.store(stream, "IS Service Profiler Admin Properties");
		
				stream.close();	
			}
		}
		catch( Exception e )
		{
			throw new ServiceException( e );
		}
		finally
		{
			pipelineCursor.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	public static final synchronized void setPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setPatterns)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:1:required removePatternKeyList
		// [i] field:0:required newPattern
		// [i] field:0:required patternLoadId
		// [o] object:1:required patternList
		// [o] field:0:required patternLoadId
		// [o] field:0:required message
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		String[] removePatternKeys = IDataUtil.getStringArray(pipelineCursor, "removePatternKeyList");
		String newPattern = IDataUtil.getString(pipelineCursor, "newPattern");
		String loadId = IDataUtil.getString(pipelineCursor, "patternLoadId");
		try
		{
			checkLoadedPatterns();
			
			// Removals apply only when the caller's load id matches the current one, because keys
			// are renumbered on each load and an old key could name a different pattern. If
			// checkLoadedPatterns has just loaded the list, the id is new, so the caller's id does
			// not match and the removals are discarded with a message.
			if (removePatternKeys != null)
			{
				// ensure that it was loaded with the correct version of the patterns
				if( loadId != null && loadId.equals(mPatternLoadId.getValue()) )
					for(int idx=0; idx<removePatternKeys.length; idx++)
					{
						// Removed keys are not renumbered: removing #1 from #1 and #2 leaves #2,
						// and the next added pattern gets #3.
						mPatterns.remove(removePatternKeys[idx]);
					}
				else
					IDataUtil.put( pipelineCursor, "message", "Invalid pattern Internal Load Id. " +
							"Your remove patterns have been discarded.\n The package may have been reloaded.\nPlease try again." );
			}
		
			// Blank or whitespace-only patterns are not added.
			if (newPattern != null && newPattern.trim().length() > 0 )
			{
				mPatterns.set(getNextKey(),newPattern);
			}
			
			// Reuses getPatterns to write the updated list and load id into the same pipeline; it
			// runs under the same class lock.
			getPatterns(pipeline);
		}
		catch(Exception e)
		{
			throw new ServiceException( e );
		}
		finally
		{
			pipelineCursor.destroy();
		}		
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	
	private static String mphPackagePath      = null;
	private static String mphConfigFileName   = null;
	private static Properties mConfigData = null;
	private static StringOfItems mPatterns      = null;
	private static TimeStamp  mPatternLoadId  = new TimeStamp( new Date() );
		
	private static File getConfigFile() throws Exception
	{
		// createNewFile makes an empty file when none exists, so opening it for reading does not
		// fail on a missing file.
		File xResult = new File(getConfigFileName());
		xResult.createNewFile();
		return xResult;
	}
	
	private static String getConfigFileName() throws Exception
	{
		// The path is relative to the server's working directory and is cached from the package of
		// the first service that asks.
		if (mphConfigFileName == null)
			mphConfigFileName = getPackagePath() + File.separator + "config" + File.separator + "admin.cnf";
	
		return  mphConfigFileName;
	}
	
	private static String getPackagePath() throws Exception
	{
		if (mphPackagePath == null)
			mphPackagePath    = "packages" + File.separator + InvokeState.getCurrentService().getPackage().getName();
	
		return mphPackagePath;
	}
	
	private static void checkLoadedPatterns() throws Exception
	{
		if (mPatterns == null)
			loadPatterns(IDataFactory.create());
	}
	
	private static int mKey = 0;
	private static String getNextKey() throws Exception
	{
		// Pre-increment makes the first key after a reset "#1".
		return "#"+(++mKey);
	}
	
	private static void resetKeyGen() throws Exception
	{
		mKey = 0;
	}
	// --- <<IS-END-SHARED>> ---
}
