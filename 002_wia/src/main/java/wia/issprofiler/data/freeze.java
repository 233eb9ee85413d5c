package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Holds one freeze flag and one snapshot shared by all callers. Every accessor is synchronized on
 * the class, so the flag and the snapshot always change together.
 */
public final class freeze
{
	static final freeze _instance = new freeze();

	static freeze _newInstance() {
		return new freeze();
	}

	static freeze _cast(Object o) {
		return (freeze) o;
	}

	// private (universal) variables
	private static boolean mphFrozen = false;
	private static IData mphSavedSnapshot = null;

	/**
	*
	* Retrieves frozen document container.
	*
	* @param service_params The parent document for this service.
	*
	* @return undefined
	*
	*/
	public static final synchronized void getSavedSnapshot(IData service_params) throws ServiceException {
		IDataCursor pipeline_cursor = service_params.getCursor();
		
		IDataUtil.put(pipeline_cursor, "snapshot", mphSavedSnapshot);
		
		// destroy cursor
		pipeline_cursor.destroy();
	}
	
	/**
	*
	* Returns frozen document status.
	*
	* @param service_params The parent document for this service.
	*
	* @return The parent document containing the following parameters:
	*
	*			frozen	Boolean	Indicates whether current profiler document is frozen or not.
	*
	*/
	public static final synchronized void isFrozen (IData service_params) throws ServiceException {
		IDataCursor pipeline_cursor =  service_params.getCursor();

		if (mphFrozen) {
			// The flag is re-derived from the snapshot on each read. A frozen flag with no
			// snapshot is reported as false and is also cleared.
			mphFrozen = (mphSavedSnapshot != null);
		}
		IDataUtil.put(pipeline_cursor, "frozen", new Boolean(mphFrozen));

		// destroy cursor
		pipeline_cursor.destroy();	
	}
	
	/**
	*
	* Sets the current freeze status of the profiler document.
	*
	* @param service_params The parent document containing the following parameters:
	*
	*			frozen		Boolean	Freeze status of profiler document.
	*			snapshot	IData		The profiler snapshot document. If frozen is set to 'true' then a valid
	*										document must be specified here. Otherwise it should be 'null'.
	*
	* @return undefined
	*
	*/
	public static final synchronized void set(IData service_params) throws ServiceException {
		IDataCursor pipeline_cursor =  service_params.getCursor();

		Boolean isFrozen = (Boolean)IDataUtil.get(pipeline_cursor, "frozen");
		if (isFrozen != null) {
			mphFrozen = isFrozen.booleanValue();
			if (mphFrozen) {
				mphSavedSnapshot = IDataUtil.getIData(pipeline_cursor, "snapshot");
				if (mphSavedSnapshot == null) {
					// A rejected freeze leaves both the flag and the snapshot unset, so the class
					// never reports frozen without a document.
					mphFrozen = false;
					pipeline_cursor.destroy();
					throw new ServiceException("Snapshot cannot be 'null'.");
				}
			} else {
				// After unfreezing, getSavedSnapshot puts null under "snapshot".
				mphSavedSnapshot = null;
			}

			// destroy cursor
			pipeline_cursor.destroy();	
		} else {
			// There is no finally block here, so the cursor is released before each throw.
			pipeline_cursor.destroy();
			throw new ServiceException("Freeze setting cannot be 'null'.");
		}
	}
	
}
