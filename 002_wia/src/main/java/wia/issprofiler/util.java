package wia.issprofiler;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public final class util
{
	static final util _instance = new util();

	static util _newInstance() {
		return new util();
	}

	static util _cast(Object o) {
		return (util) o;
	}

	/**
	*
	* Deletes all files of the specified directory.
	*
	* @param service_params The parent document containing the following parameters:
	*
	*			dir	String	Path to the directory to be emptied.
	*
	* @return undefined
	*
	*/
	public static final void deleteAllFiles (IData service_params) throws ServiceException  {
		IDataCursor pipeline_cursor = service_params.getCursor();

		try {
			String dir = IDataUtil.getString(pipeline_cursor, "dir");
			if (dir != null) {
				File df = new File(dir);
				// Only direct children are deleted. File.delete cannot remove a non-empty
				// subdirectory, and its result is not checked.
				if (df.exists() && df.isDirectory()) {
					File[] document_files = df.listFiles();
					if (document_files != null) {
						for (int x=0; x<document_files.length; x++) {
							document_files[x].delete();
						}
					}
				} else {
					// A missing directory is created, so callers can then write into it. A null
					// "dir" does nothing.
					df.mkdirs();
				}
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		// destroy cursor
		pipeline_cursor.destroy();
	}
	
	/**
	*
	* Generates subdirectory path and url for profiler document exports.
	*
	* @param service_params The parent document containing the following parameters:
	*
	*			subdir	String	Path to export subdirectory.
	*			url			String	URL for above subdirectory.
	*
	* @return undefined
	*
	*/
	public static final void getFileExportSubfolder(IData service_params) throws ServiceException {
		IDataCursor pipeline_cursor = service_params.getCursor();

		// Both values are relative: the path is meant to be joined to a server or package root,
		// and the URL to a base URL.
		IDataUtil.put(pipeline_cursor, "subdir", File.separator + "pub" + File.separator + "replicate" + File.separator + "outbound");
		IDataUtil.put(pipeline_cursor, "url", "replicate/outbound/");

		// destroy cursor
		pipeline_cursor.destroy();	
	}

	/**
	*
	* Returns a list of package names that match against the provided RegExp list.
	*
	* @param service_params The parent document containing the following parameters:
	*
	*		patternList[]		Document list containing one String, keyed as pattern
	*		isExclude				Indicates whether matching package names should be excluded from returned list
	*		
	*
	* @return packageNames	Package name String list
	*
	* @see #getPackageList
	*
	*/
	public static final void getFilteredPackageNames(IData service_params) throws ServiceException {
		IDataCursor pipeline_cursor = service_params.getCursor();
		IData[] patternList = IDataUtil.getIDataArray(pipeline_cursor, "patternList");
		Boolean isExclude = (Boolean)IDataUtil.get(pipeline_cursor, "isExclude");

		try {
			if (isExclude == null) {
				// Exclude is the default. With no patterns and no flag, every known package is
				// returned.
				isExclude = new Boolean(true);
			}
			IDataUtil.put(pipeline_cursor, "packageNames", getPackageList(patternList, isExclude.booleanValue()));
		} catch (Exception ex) {
			throw new ServiceException(ex);
		} finally {
			// destroy cursor
			pipeline_cursor.destroy();
		}
	}
	
	/**
	*
	* Returns entry and hit counts of all cached services as CachedSvcStats.
	*
	*/
	public static final void getServiceCacheStats(IData service_params) throws ServiceException {
		IDataCursor pipeline_cursor = service_params.getCursor();
		
		Vector statsList = new Vector();
		
		Values[] serviceStatistics = (Values[])Statistics.getSvcStatValues(false).get("SvcStats");
		for (int i=0; i<serviceStatistics.length; i++) {
			IDataCursor stat_cursor = serviceStatistics[i].getCursor();
			final String isCached = IDataUtil.getString(stat_cursor, "isCached");
			// Every statistics entry must carry "isCached". Only the value "Y" is reported.
			if (isCached.equals("Y")) {
				IData stat = IDataFactory.create();
				IDataCursor stat_cursor2 = stat.getCursor();
				// The result takes the form "ifc:svc".
				final String serviceName = IDataUtil.get(stat_cursor, "ifc") + ":" + IDataUtil.get(stat_cursor, "svc");
				String cachedEntries = IDataUtil.getString(stat_cursor, "cEntries");
				// "&nbsp;" stands for an empty counter and is mapped to 0.
				if (cachedEntries.equals("&nbsp;")) {
					cachedEntries = "0";
				}
				String cacheHits = IDataUtil.getString(stat_cursor, "cHitTotal");
				if (cacheHits.equals("&nbsp;")) {
					cacheHits = "0";
				}
				
				Long entries = null;
				Long hits = null;
				try {
					// Any other non-numeric count also becomes 0 instead of failing the service.
					entries = new Long(cachedEntries);
				} catch (NumberFormatException ex) {
					// ignore
					entries = new Long(0);
				}
				try {
					hits = new Long(cacheHits);
				} catch (NumberFormatException ex) {
					// ignore
					hits = new Long(0);
				}
				
				// The cursor is new, so each insertAfter appends, and the keys keep this order.
				stat_cursor2.insertAfter("serviceName", serviceName);
				stat_cursor2.insertAfter("entryCount", entries);
				stat_cursor2.insertAfter("hitCount", hits);
				
				// destroy cursor
				stat_cursor2.destroy();
				statsList.add(stat);
			}
			
			// destroy cursor
			stat_cursor.destroy();
		}
		
		IDataUtil.put(pipeline_cursor, "CachedSvcStats", (IData[])statsList.toArray(new IData[statsList.size()]));

		// destroy cursor
		pipeline_cursor.destroy();
	}
	
	/**
	*
	* Sorts the documents list by the key given in config, ascending unless config says otherwise.
	*
	*/
	public static final void sortDocumentList(IData service_params) throws ServiceException {
		IDataCursor pipeline_cursor = service_params.getCursor();
		IData[] documents = IDataUtil.getIDataArray(pipeline_cursor, "documents");
		
		if (documents != null) {
			IData config = IDataUtil.getIData(pipeline_cursor, "config");
			if (config != null) {
				IDataCursor config_cursor = config.getCursor();
				String key = IDataUtil.getString(config_cursor, "key");
				if (key != null) {
					boolean isDesc = false;
					Boolean isAsc = (Boolean)IDataUtil.get(config_cursor, "isAscending");
					if (isAsc != null) {
						// When "isAscending" is absent, the sort is ascending.
						isDesc = !isAsc.booleanValue();
					}
					
					IData[] newDocuments = IDataUtil.sortIDataArrayByKey(documents, key, 0, null, isDesc);
					
					// If the sort returns null, the input list is left as it was.
					if (newDocuments != null) {
						IDataUtil.put(pipeline_cursor, "documents", newDocuments);
					}
				}
				
				// destroy cursor
				config_cursor.destroy();
			}
		}

		// destroy cursor
		pipeline_cursor.destroy();
	}
	
	/**
	*
	* Sorts the strings list, in reverse order if reversed is set.
	*
	*/
	public static final void sortStringList(IData service_params) throws ServiceException {
		IDataCursor pipeline_cursor = service_params.getCursor();
		
		String[] strings = IDataUtil.getStringArray(pipeline_cursor, "strings");
		if (strings != null && strings.length > 0) {
			boolean isDesc = IDataUtil.getBoolean(pipeline_cursor, "reversed");
			
			if (isDesc) {
				Arrays.sort(strings, new Comparator() {
					public int compare(Object o1, Object o2) {
						// Negating compareTo reverses the natural order. A null element fails in
						// either branch.
						return -(((Comparable)o1).compareTo(o2));
					}
					public boolean equals(Object obj) {
						return obj.equals(this);
					}
				});
			} else {
				Arrays.sort(strings);
			}
			
			// put back into pipeline
			IDataUtil.put(pipeline_cursor, "strings", strings);
		}

		// destroy cursor
		pipeline_cursor.destroy();
	}


	// private static methods

	/**
	*
	* Returns a String array of package names that match against the specified RegExp array.
	*
	* @param patternList The documents holding the RegExp patterns used for matching.
	*
	* @param isExclude Indicates whether matching package names should be excluded from the returned array.
	*
	* @return String array
	*
	*/
	private static String[] getPackageList(IData[] patternList, boolean isExclude) throws RESyntaxException {
		String[] packages = ServerAPI.getPackages();
		
		if (patternList != null && patternList.length > 0) {
			RE[] compiled_patterns = new RE[patternList.length];
			for (int x=0; x<patternList.length; x++) {
				IDataCursor pattern_cursor = patternList[x].getCursor();
				// A bad pattern throws RESyntaxException, which the caller wraps in a
				// ServiceException.
				compiled_patterns[x] = new RE(IDataUtil.getString(pattern_cursor, "pattern"));
		
				// destroy cursor
				pattern_cursor.destroy();
			}

			if (isExclude) {
				int match_count = 0;
				for (int x=0; x<packages.length; x++) {
					for (int y=0; y<compiled_patterns.length; y++) {
						if (compiled_patterns[y].match(packages[x])) {
							// Matched names are nulled out and compacted below. Because of the
							// break, each package is counted once even if several patterns match.
							// For example, 5 packages with 2 matches give an array of 3.
							packages[x] = null;
							match_count++;
							break;
						}
					}
				}
				
				if (match_count > 0) {
					String[] filtered_packages = new String[packages.length - match_count];
					int filtered_index = 0;
					for (int x=0; x<packages.length; x++) {
						if (packages[x] != null) {
							filtered_packages[filtered_index++] = packages[x];
						}
					}
					packages = filtered_packages;
				}
			} else {
				Vector package_list = new Vector();
				for (int x=0; x<packages.length; x++) {
					for (int y=0; y<compiled_patterns.length; y++) {
							// Include mode keeps the server's order, and each package appears at
							// most once.
							if (compiled_patterns[y].match(packages[x])) {
								package_list.add(packages[x]);
								break;
							}
					}
				}
				packages = (String[])package_list.toArray(new String[0]);
			}
		} else if (!isExclude) {
			packages = new String[0];
		}
		
		if (packages.length > 0) {
			Vector valid_packages = new Vector();
			for (int i=0; i<packages.length; i++) {
				// Names that PackageManager cannot resolve are dropped from every result.
				if (PackageManager.getPackage(packages[i]) != null) {
					valid_packages.add(packages[i]);
				}
			}
			packages = (String[])valid_packages.toArray(new String[0]);
		}
		
		return packages;
	}

}
