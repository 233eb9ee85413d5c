/*
 * Turns recorded profiler samples (a source record holding a sample header plus either root
 * invocation trees or running thread dumps) into report views, which each public service writes to
 * the pipeline as targetView. Each public method reads its inputs from the pipeline, copies the
 * sample header fields, and then walks the invocation trees through recursive private helpers.
 * browseSnapshot and browseRunningServices rebuild each tree with own and with-children times, and
 * mark call-stack frames for running threads. viewPerService folds every invocation into one
 * accumulator per service name. codeCoverage sorts each package's services into used and unused
 * lists, using a service-listing call.
 */
package wia.pub.issprofiler;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.TimeFormat;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.regexp.RE;

public final class analyze
{
	static final analyze	_instance							= new analyze();
	static analyze _newInstance()
	{
		return new analyze();
	}
	static analyze _cast(Object o)
	{
		return (analyze) o;
	}

	/**
	 * Builds a view of running threads from source.RunningThreads. Each thread is turned into an
	 * accumulator by getBrowseThreadDumpAccumulators, threads that are filtered out are dropped,
	 * and the rest are published under targetView.RunningThreads beside the copied sample header.
	 */
	public static final void browseRunningServices(IData pipeline) throws ServiceException
	{
		// pipeline
		IDataCursor pipelineCursor = pipeline.getCursor();

			// input
			IData SOURCE = IDataUtil.getIData(pipelineCursor, "source");

		// Any failure inside, including a bad regular expression in patternList, is rethrown as a
		// ServiceException. The finally block still releases the pipeline cursor.
		try
		{
			// With no source in the pipeline the service returns without putting targetView at
			// all.
			if (SOURCE != null)
			{
				IDataCursor SOURCE_CUR = SOURCE.getCursor();

					// output
					IData TARGET = IDataFactory.create();
					IDataCursor TARGET_CUR = TARGET.getCursor();

						// SampleEndTime is the reference instant for RunningElapsedMillis. Its
						// getTime is called for every thread, so the sample needs this value
						// whenever RunningThreads is non-empty.
						Date AUX_SampleEndTime = (Date) IDataUtil.get(SOURCE_CUR, "SampleEndTime");

						// Header fields are copied unchanged, so the view identifies the same
						// sample and server as its source.
						IDataUtil.put(TARGET_CUR, "SampleKey", IDataUtil.getString(SOURCE_CUR, "SampleKey"));
						IDataUtil.put(TARGET_CUR, "ServerName", IDataUtil.getString(SOURCE_CUR, "ServerName"));
						IDataUtil.put(TARGET_CUR, "SampleBeginTime", IDataUtil.get(SOURCE_CUR, "SampleBeginTime"));
						IDataUtil.put(TARGET_CUR, "SampleEndTime", AUX_SampleEndTime);

						IData[] AUX_runningThreads = IDataUtil.getIDataArray(SOURCE_CUR, "RunningThreads");

						// When RunningThreads is missing or empty, the target carries only the
						// header fields and has no RunningThreads key.
						if (AUX_runningThreads != null && AUX_runningThreads.length > 0)
						{
							// Has one slot per thread. A slot stays null when the thread is
							// filtered out, and the compaction step below removes those slots.
							IData[] ARRAY_TARGET_accumulators = new IData[AUX_runningThreads.length];

							// handle filter on package name
							RE[] AUX_RE_PackagePatterns = NO_FILTER_PackageName;
							// patternList is read from the pipeline, not from the source. Each
							// entry's pattern is compiled, and a thread whose root invocation
							// package matches any pattern is excluded, so these are exclusion
							// patterns. With no list, NO_FILTER_PackageName (null) disables the
							// filter.
							IData[] patternList = IDataUtil.getIDataArray(pipelineCursor, "patternList");

							if (patternList != null && patternList.length > 0)
							{
								AUX_RE_PackagePatterns = new RE[patternList.length];
								for (int pIdx = 0; pIdx < patternList.length; pIdx++)
								{
									IDataCursor pattern_CUR = patternList[pIdx].getCursor();
									AUX_RE_PackagePatterns[pIdx] = new RE(IDataUtil.getString(pattern_CUR, "pattern"));
									// Each pattern entry gets its own cursor, which is released as
									// soon as its string is read.
									pattern_CUR.destroy();
								}
							}

							int reportableCount = 0;
							for (int rIdx = 0; rIdx < AUX_runningThreads.length; rIdx++)
							{
								// SampleEndTime is passed as milliseconds so that on-stack frames
								// can report how long they have been running at sample time.
								ARRAY_TARGET_accumulators[rIdx] = analyze.getBrowseThreadDumpAccumulators(AUX_runningThreads[rIdx], AUX_RE_PackagePatterns, AUX_SampleEndTime.getTime());
								if (ARRAY_TARGET_accumulators[rIdx] != null)
									reportableCount++;
							}

							// Compacts the array while keeping the original order. For example, 4
							// threads with the second one filtered out give reportableCount 3, and
							// the result holds entries 1, 3 and 4.
							if (reportableCount < ARRAY_TARGET_accumulators.length)
							{
								IData[] TMP_ARRAY_TARGET_accumulators = new IData[reportableCount];
								int tIdx = 0;
								for (int fIdx = 0; fIdx < ARRAY_TARGET_accumulators.length; fIdx++)
								{
									if (ARRAY_TARGET_accumulators[fIdx] != null)
										TMP_ARRAY_TARGET_accumulators[tIdx++] = ARRAY_TARGET_accumulators[fIdx];
								}
								ARRAY_TARGET_accumulators = TMP_ARRAY_TARGET_accumulators;
							}

							IDataUtil.put(TARGET_CUR, "RunningThreads", ARRAY_TARGET_accumulators);
						}
					// The target cursor is released before the record is published. Later readers
					// open their own cursors.
					TARGET_CUR.destroy();

				SOURCE_CUR.destroy();

				// targetView is the single output of every service in this class. Inputs are left
				// in place.
				IDataUtil.put(pipelineCursor, "targetView", TARGET);
			}
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			// finish handling variables
			pipelineCursor.destroy();
		}
	}

	/**
	 * Builds a browsable tree view of source.RootInvocations. Each root can be dropped by the
	 * package exclusion patterns or by a minimum with-children elapsed time. Every node that is
	 * kept gets own times, computed as its time minus the time of its direct children.
	 */
	public static final void browseSnapshot(IData pipeline) throws ServiceException
	{
		// pipeline
		IDataCursor pipelineCursor = pipeline.getCursor();

			// input
			IData SOURCE = IDataUtil.getIData(pipelineCursor, "source");

		try
		{
			if (SOURCE != null)
			{
				// minElapsedTime is an optional duration string. It is only parsed when there is
				// at least one root invocation to filter.
				String MinElapsedTimeStr = IDataUtil.getString(pipelineCursor, "minElapsedTime");

				IDataCursor SOURCE_CUR = SOURCE.getCursor();

					// output
					IData TARGET = IDataFactory.create();
					IDataCursor TARGET_CUR = TARGET.getCursor();

						Date AUX_SampleEndTime = (Date) IDataUtil.get(SOURCE_CUR, "SampleEndTime");

						IDataUtil.put(TARGET_CUR, "SampleKey", IDataUtil.getString(SOURCE_CUR, "SampleKey"));
						IDataUtil.put(TARGET_CUR, "ServerName", IDataUtil.getString(SOURCE_CUR, "ServerName"));
						IDataUtil.put(TARGET_CUR, "SampleBeginTime", IDataUtil.get(SOURCE_CUR, "SampleBeginTime"));
						IDataUtil.put(TARGET_CUR, "SampleEndTime", AUX_SampleEndTime);

						IData[] AUX_Invocations = IDataUtil.getIDataArray(SOURCE_CUR, "RootInvocations");

						if (AUX_Invocations != null && AUX_Invocations.length > 0)
						{
							IData[] ARRAY_TARGET_accumulators = new IData[AUX_Invocations.length];

							// The local variable shares the name of its class, so the
							// TimeFormat.parse call below goes through this instance.
							TimeFormat TimeFormat = new TimeFormat();

							// handle filter on elapsed time
							long MinElapsedTimeLong = NO_FILTER_ElapsedTime;
							if (MinElapsedTimeStr != null)
							{
								try
								{
									// The parsed duration is converted to milliseconds so that it
									// can be compared directly with ElapsedMillis.
									MinElapsedTimeLong = TimeFormat.parse(MinElapsedTimeStr).getAsMilliseconds();
								}
								catch (Exception te)
								{
									// On a parse failure, processing continues with the filter
									// off. The message is left in the pipeline beside targetView
									// for the caller to show.
									IDataUtil.put(pipelineCursor, "validationMessage", "Invalid duration format on value '" + MinElapsedTimeStr + "'.\n Valid format is 'D HH:MM:SS.m'.");								}
							}

							// handle filter on package name
							RE[] AUX_RE_PackagePatterns = NO_FILTER_PackageName;
							IData[] patternList = IDataUtil.getIDataArray(pipelineCursor, "patternList");

							if (patternList != null && patternList.length > 0)
							{
								AUX_RE_PackagePatterns = new RE[patternList.length];
								for (int pIdx = 0; pIdx < patternList.length; pIdx++)
								{
									IDataCursor pattern_CUR = patternList[pIdx].getCursor();
									AUX_RE_PackagePatterns[pIdx] = new RE(IDataUtil.getString(pattern_CUR, "pattern"));
									pattern_CUR.destroy();
								}
							}

							int reportableCount = 0;
							for (int rIdx = 0; rIdx < AUX_Invocations.length; rIdx++)
							{
								// Only root invocations are filtered here; their descendants are
								// rebuilt without filters. A null call stack with index -1 means
								// no IsOnStack marking is done for snapshots.
								ARRAY_TARGET_accumulators[rIdx] = analyze.getBrowseSnapshotAccumulators(AUX_Invocations[rIdx], AUX_RE_PackagePatterns, MinElapsedTimeLong, null, -1, AUX_SampleEndTime.getTime());
								if (ARRAY_TARGET_accumulators[rIdx] != null)
									reportableCount++;
							}

							// Removes the null slots left by filtered roots and keeps the order of
							// the remaining ones, as in browseRunningServices.
							if (reportableCount < ARRAY_TARGET_accumulators.length)
							{
								IData[] TMP_ARRAY_TARGET_accumulators = new IData[reportableCount];
								int tIdx = 0;
								for (int fIdx = 0; fIdx < ARRAY_TARGET_accumulators.length; fIdx++)
								{
									if (ARRAY_TARGET_accumulators[fIdx] != null)
										TMP_ARRAY_TARGET_accumulators[tIdx++] = ARRAY_TARGET_accumulators[fIdx];
								}

								ARRAY_TARGET_accumulators = TMP_ARRAY_TARGET_accumulators;
							}

							IDataUtil.put(TARGET_CUR, "RootInvocations", ARRAY_TARGET_accumulators);
						}
					TARGET_CUR.destroy();

				SOURCE_CUR.destroy();

				IDataUtil.put(pipelineCursor, "targetView", TARGET);
			}
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			// finish handling variables
			pipelineCursor.destroy();
		}
	}

	/**
	 * Reports, for each requested package, which of its services appear anywhere in the sampled
	 * invocation trees. The result is a PackagesCoverage array with used and unused service lists
	 * and percentages.
	 */
	public static final void codeCoverage(IData pipeline) throws ServiceException
	{
		// pipeline
		IDataCursor pipelineCursor = pipeline.getCursor();

			// input
			IData SOURCE = IDataUtil.getIData(pipelineCursor, "source");

			// packageNames picks the packages to report. When it is missing or empty, no
			// PackagesCoverage is produced.
			String[] packageNames = IDataUtil.getStringArray(pipelineCursor, "packageNames");
			// Boolean(String) is true only for a case-insensitive "true". A missing value becomes
			// the string "null", which is false, so by default packages without services are left
			// out.
			boolean onlyIfWithServices = !(new Boolean(IDataUtil.getString(pipelineCursor, "alsoWithoutServices") + "")).booleanValue();

		try
		{
			if (SOURCE != null)
			{
				IDataCursor SOURCE_CUR = SOURCE.getCursor();

					// output
					IData TARGET = IDataFactory.create();
					IDataCursor TARGET_CUR = TARGET.getCursor();

						IDataUtil.put(TARGET_CUR, "SampleKey", IDataUtil.getString(SOURCE_CUR, "SampleKey"));
						IDataUtil.put(TARGET_CUR, "ServerName", IDataUtil.getString(SOURCE_CUR, "ServerName"));
						IDataUtil.put(TARGET_CUR, "SampleBeginTime", IDataUtil.get(SOURCE_CUR, "SampleBeginTime"));
						IDataUtil.put(TARGET_CUR, "SampleEndTime", IDataUtil.get(SOURCE_CUR, "SampleEndTime"));

						if (packageNames != null && packageNames.length > 0)
						{
							// The work list is keyed by package name, so a name repeated in
							// packageNames keeps only its last record.
							Hashtable workList = new Hashtable(packageNames.length);
							for (int pIdx = 0; pIdx < packageNames.length; pIdx++)
							{
								// populate IS User Repository data
								Vector allServiceNames = analyze.getPackageServiceNames(packageNames[pIdx]);
								boolean hasServices = (allServiceNames.size() > 0);

								// The lists stay as Vectors while populateCodeCoverage moves names
								// between them. They are turned into String arrays only when the
								// output is prepared.
								IData packageData = IDataFactory.create();
								IDataCursor packageData_CUR = packageData.getCursor();
									IDataUtil.put(packageData_CUR, "Name", packageNames[pIdx]);
									IDataUtil.put(packageData_CUR, "UsedServicesList", new Vector());
									IDataUtil.put(packageData_CUR, "UnusedServicesList", allServiceNames);
									IDataUtil.put(packageData_CUR, "HasServices", new Boolean(hasServices));
								packageData_CUR.destroy();

								// A package with no services is tracked only when
								// alsoWithoutServices is true. Otherwise it is skipped and never
								// appears in the output.
								if (hasServices || (!onlyIfWithServices))
								{
									workList.put(packageNames[pIdx], packageData);
								}
							}

							IData[] AUX_Invocations = IDataUtil.getIDataArray(SOURCE_CUR, "RootInvocations");

							// PackagesCoverage is only written when the sample has root
							// invocations. Without them, even the tracked packages are absent from
							// the output.
							if (AUX_Invocations != null && AUX_Invocations.length > 0)
							{
								for (int rIdx = 0; rIdx < AUX_Invocations.length; rIdx++)
								{
									// Walks each whole tree. Invocations belonging to packages
									// outside the work list are ignored, but their children are
									// still visited.
									populateCodeCoverage(workList, AUX_Invocations[rIdx]);
								}

								// prepare TARGET_accumulators
								IData[] ARRAY_TARGET_accumulators = new IData[workList.size()];

								int tIdx = 0;
								// Each record is taken out of the hashtable as it is read, so the
								// table is empty afterwards. The output order follows the
								// hashtable's key enumeration, not the order of packageNames.
								for (Enumeration workListKeys = workList.keys(); workListKeys.hasMoreElements();)
								{
									IData packageData = (IData) workList.remove(workListKeys.nextElement());
									IDataCursor packageData_CUR = packageData.getCursor();

										boolean hasServices = IDataUtil.getBoolean(packageData_CUR, "HasServices");

										if (hasServices)
										{
											String[] usedServices = (String[]) ((Vector) IDataUtil.get(packageData_CUR, "UsedServicesList")).toArray(new String[0]);
											String[] unusedServices = (String[]) ((Vector) IDataUtil.get(packageData_CUR, "UnusedServicesList")).toArray(new String[0]);
											IDataUtil.put(packageData_CUR, "UsedServicesList", usedServices);
											IDataUtil.put(packageData_CUR, "UnusedServicesList", unusedServices);
											// Float division of used services over the total. For
											// example, 3 used and 1 unused give 0.75, which is
											// written as 75.0 and 25.0. Names that were invoked
											// but not returned by the listing still count as used.
											float usedPercentage = (float) usedServices.length / (usedServices.length + unusedServices.length);
											IDataUtil.put(packageData_CUR, "UsedPercentage", new Float(usedPercentage * 100));
											IDataUtil.put(packageData_CUR, "UnusedPercentage", new Float((1 - usedPercentage) * 100));
										}
										else
										{
											// A package without services gets empty lists and -1
											// for both percentages, which marks the percentages as
											// not applicable instead of dividing by zero.
											IDataUtil.put(packageData_CUR, "UsedServicesList", new String[0]);
											IDataUtil.put(packageData_CUR, "UnusedServicesList", new String[0]);
											IDataUtil.put(packageData_CUR, "UsedPercentage", new Float(-1));
											IDataUtil.put(packageData_CUR, "UnusedPercentage", new Float(-1));
										}
									packageData_CUR.destroy();

									ARRAY_TARGET_accumulators[tIdx++] = packageData;
								}

								IDataUtil.put(TARGET_CUR, "PackagesCoverage", ARRAY_TARGET_accumulators);
							}
						}
					TARGET_CUR.destroy();

				SOURCE_CUR.destroy();

				IDataUtil.put(pipelineCursor, "targetView", TARGET);
			}
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			// finish handling variables
			pipelineCursor.destroy();
		}
	}

	/**
	 * Aggregates every invocation in source.RootInvocations into one accumulator per service name,
	 * with call counts, exception counts, and own and with-children times. It then filters the
	 * accumulators, optionally turns them into per-call averages, and adds grand totals.
	 */
	public static final void viewPerService(IData pipeline) throws ServiceException
	{
		// pipeline
		IDataCursor pipelineCursor = pipeline.getCursor();

			// input
			IData SOURCE = IDataUtil.getIData(pipelineCursor, "source");

		try
		{
			if (SOURCE != null)
			{
				TimeFormat TimeFormat = new TimeFormat();
				String MinElapsedTimeStr = IDataUtil.getString(pipelineCursor, "minElapsedTime");
				// Same Boolean parse as in codeCoverage: only "true" turns averaging on. A missing
				// value leaves totals unaveraged.
				boolean isAverageTimes = (new Boolean(IDataUtil.getString(pipelineCursor, "isAverageTimes") + "")).booleanValue();

				IDataCursor SOURCE_CUR = SOURCE.getCursor();

					// output
					IData TARGET = IDataFactory.create();
					IDataCursor TARGET_CUR = TARGET.getCursor();

						IDataUtil.put(TARGET_CUR, "SampleKey", IDataUtil.getString(SOURCE_CUR, "SampleKey"));
						IDataUtil.put(TARGET_CUR, "ServerName", IDataUtil.getString(SOURCE_CUR, "ServerName"));
						IDataUtil.put(TARGET_CUR, "SampleBeginTime", IDataUtil.get(SOURCE_CUR, "SampleBeginTime"));
						IDataUtil.put(TARGET_CUR, "SampleEndTime", IDataUtil.get(SOURCE_CUR, "SampleEndTime"));

						// "serviceAcummTable" is an accumulating table, one entry per service.
						// Each entry holds an aggregation of invocation information for the service.
						Hashtable serviceAcummTable = new Hashtable();

						IData[] AUX_Invocations = IDataUtil.getIDataArray(SOURCE_CUR, "RootInvocations");

						if (AUX_Invocations != null && AUX_Invocations.length > 0)
						{
							// creates or populates serviceAcummTable
							for (int rIdx = 0; rIdx < AUX_Invocations.length; rIdx++)
							{
								// Root invocations have no parent, so nothing is subtracted for
								// them. Their children are merged recursively, and each child is
								// charged against its parent's own times.
								populateServiceAccumulators(serviceAcummTable, null, AUX_Invocations[rIdx]);
							}

							// prepare TARGET_accumulators
							IData[] ARRAY_TARGET_accumulators = new IData[serviceAcummTable.size()];

							Enumeration hashtableKeys = serviceAcummTable.keys();
							// Sums over reportable services only. They are added in the
							// non-averaged branch, so in averaging mode all four totals stay 0.
							long grandTotalOwnElapsedMillis = 0;
							long grandTotalOwnCPUNanos = 0;
							long grandTotalWithChildrenElapsedMillis = 0;
							long grandTotalWithChildrenCPUNanos = 0;

							// handle filter on elapsed time
							long MinElapsedTime = 0;
							// When parsing fails, a validation message is set and MinElapsedTime
							// stays 0. Because the string is non-null, the filter still runs, with
							// a threshold of 0.
							if (MinElapsedTimeStr != null)
							{
								try
								{
									MinElapsedTime = TimeFormat.parse(MinElapsedTimeStr).getAsMilliseconds();
								}
								catch (Exception te)
								{
									IDataUtil.put(pipelineCursor, "validationMessage", "Invalid duration format on value '" + MinElapsedTimeStr + "'.\n Valid format is 'D HH:MM:SS.m'.");								}
							}

							// handle filter on package name
							RE[] AUX_RE_PackagePatterns = null;
							// Here a null pattern array means no package exclusion, matching the
							// NO_FILTER_PackageName value used elsewhere.
							IData[] patternList = IDataUtil.getIDataArray(pipelineCursor, "patternList");

							if (patternList != null && patternList.length > 0)
							{
								AUX_RE_PackagePatterns = new RE[patternList.length];
								for (int pIdx = 0; pIdx < patternList.length; pIdx++)
								{
									IDataCursor pattern_CUR = patternList[pIdx].getCursor();
									AUX_RE_PackagePatterns[pIdx] = new RE(IDataUtil.getString(pattern_CUR, "pattern"));
									pattern_CUR.destroy();
								}
							}

							boolean isReportable = true;

							int filteredCount = 0;
							while (hashtableKeys.hasMoreElements())
							{
								IData tempService = (IData) serviceAcummTable.get(hashtableKeys.nextElement());
								IDataCursor TARGET_accumulators_CUR = tempService.getCursor();

								long OwnElapsedMillis = ((Long) IDataUtil.get(TARGET_accumulators_CUR, "OwnElapsedMillis")).longValue();
								// The first test compares the total own elapsed time over all
								// calls, before any averaging. A service can pass this test and
								// still fail the per-call test below.
								isReportable = (MinElapsedTimeStr == null || OwnElapsedMillis >= MinElapsedTime);

								// A service whose PackageName matches any pattern is excluded, and
								// the loop stops at the first match.
								if (isReportable && AUX_RE_PackagePatterns != null)
								{
									for (int pIdx = 0; pIdx < AUX_RE_PackagePatterns.length; pIdx++)
									{
										if (AUX_RE_PackagePatterns[pIdx].match(IDataUtil.getString(TARGET_accumulators_CUR, "PackageName")))
										{
											isReportable = false;
											break;
										}
									}
								}

								if (isReportable)
								{
									// Averaging overwrites the accumulator's four time fields in
									// place with integer per-call values. For example,
									// OwnElapsedMillis 1000 over CallCount 3 becomes 333. The min
									// and max fields are left as they are.
									if (isAverageTimes)
									{
										IDataCursor tempService_CUR = tempService.getCursor();
											long CallCount = ((Long) IDataUtil.get(tempService_CUR, "CallCount")).longValue();
											long avgOwnElapsedMillis = OwnElapsedMillis/CallCount;
											if (MinElapsedTimeStr != null)
											{
												// In averaging mode the threshold is checked again
												// against the per-call own time. For example, 1000
												// ms over 3 calls passes a 500 ms threshold on the
												// total but fails it at 333 ms per call.
												if (avgOwnElapsedMillis < MinElapsedTime)
													isReportable = false; // not to be reported
											}
											if (isReportable)
											{
												long OwnCPUNanos = ((Long) IDataUtil.get(tempService_CUR, "OwnCPUNanos")).longValue();
												long WithChildrenElapsedMillis = ((Long) IDataUtil.get(tempService_CUR, "WithChildrenElapsedMillis")).longValue();
												long WithChildrenCPUNanos = ((Long) IDataUtil.get(tempService_CUR, "WithChildrenCPUNanos")).longValue();
												IDataUtil.put(tempService_CUR, "OwnElapsedMillis", new Long(avgOwnElapsedMillis));
												IDataUtil.put(tempService_CUR, "OwnCPUNanos", new Long(OwnCPUNanos/CallCount));
												IDataUtil.put(tempService_CUR, "WithChildrenElapsedMillis", new Long(WithChildrenElapsedMillis/CallCount));
												IDataUtil.put(tempService_CUR, "WithChildrenCPUNanos", new Long(WithChildrenCPUNanos/CallCount));
											}
										tempService_CUR.destroy();
									}
									else
									{
										grandTotalOwnElapsedMillis += OwnElapsedMillis;
										grandTotalOwnCPUNanos += ((Long) IDataUtil.get(TARGET_accumulators_CUR, "OwnCPUNanos")).longValue();
										grandTotalWithChildrenElapsedMillis += ((Long) IDataUtil.get(TARGET_accumulators_CUR, "WithChildrenElapsedMillis")).longValue();
										grandTotalWithChildrenCPUNanos += ((Long) IDataUtil.get(TARGET_accumulators_CUR, "WithChildrenCPUNanos")).longValue();
									}

									// Kept services fill the array from index 0, so the compaction
									// below only has to copy a prefix.
									if (isReportable)
										ARRAY_TARGET_accumulators[filteredCount++] = tempService;
								}

								TARGET_accumulators_CUR.destroy();
							}

							// Copies the first filteredCount entries into an exactly sized array,
							// so the output has no trailing null slots.
							if (filteredCount != ARRAY_TARGET_accumulators.length)
							{
								IData[] temp = new IData[filteredCount];
								for (int elIdx = 0; elIdx < filteredCount; elIdx++)
									temp[elIdx] = ARRAY_TARGET_accumulators[elIdx];

								ARRAY_TARGET_accumulators = temp;
							}


							// GrandTotals is written next to the accumulators, but only when there
							// were root invocations to process.
							IData grandTotals = IDataFactory.create();
							IDataCursor grandTotals_CUR = grandTotals.getCursor();
							IDataUtil.put(grandTotals_CUR, "OwnElapsedMillis", new Long(grandTotalOwnElapsedMillis));
							IDataUtil.put(grandTotals_CUR, "OwnCPUNanos", new Long(grandTotalOwnCPUNanos));
							IDataUtil.put(grandTotals_CUR, "WithChildrenElapsedMillis", new Long(grandTotalWithChildrenElapsedMillis));
							IDataUtil.put(grandTotals_CUR, "WithChildrenCPUNanos", new Long(grandTotalWithChildrenCPUNanos));
							grandTotals_CUR.destroy();

							IDataUtil.put(TARGET_CUR, "ServiceAccumulators", ARRAY_TARGET_accumulators);
							IDataUtil.put(TARGET_CUR, "GrandTotals", grandTotals);
						}
					TARGET_CUR.destroy();

				SOURCE_CUR.destroy();

				IDataUtil.put(pipelineCursor, "targetView", TARGET);
			}
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			// finish handling variables
			pipelineCursor.destroy();
		}
	}

// Utility Methods
	private static final RE[] NO_FILTER_PackageName = null;
	/**
	 * Sentinels for the helper methods: a null pattern array means no package filter and -1 means
	 * no elapsed-time filter. Both are compared by identity or equality, so callers must pass
	 * these exact values to switch a filter off.
	 */
	private static final long NO_FILTER_ElapsedTime = -1;

	/**
	 * Copies one value between records only when it exists, so optional source fields stay absent
	 * in the target instead of being stored as null entries.
	 */
	private static void putNotNull(IDataCursor TARGET_CUR, String targetName, IDataCursor SOURCE_CUR, String sourceName)
	{
		Object temp = IDataUtil.get(SOURCE_CUR, sourceName);
		if (temp != null)
			IDataUtil.put(TARGET_CUR, targetName, temp);
	}

	/**
	 * Returns the names of all services in a package as a Vector that codeCoverage later edits.
	 * The list is empty when the listing service returns no services array or an empty one.
	 */
	private static Vector getPackageServiceNames(String packageName)
		throws Exception
	{
		Vector result = new Vector();

		// prepare input pipeline
		IData AUX_in = IDataFactory.create();
		IDataCursor AUX_in_CUR = AUX_in.getCursor();
			IDataUtil.put(AUX_in_CUR, "package", packageName);
			IDataUtil.put(AUX_in_CUR, "filter", "ALL");
		AUX_in_CUR.destroy();

		// invoke and return
		String[] serviceNames = null;
		// Runs the listing service synchronously in the server. Any exception it throws propagates
		// to codeCoverage, which wraps it in a ServiceException.
		IData AUX_out = Service.doInvoke("wia.util.list", "packageServices", AUX_in);

		IDataCursor AUX_out_CUR = AUX_out.getCursor();
			serviceNames = IDataUtil.getStringArray(AUX_out_CUR, "services");
		AUX_out_CUR.destroy();

		if (serviceNames != null && serviceNames.length > 0)
		{
			for (int sIdx = 0; sIdx < serviceNames.length; sIdx++)
				result.add(serviceNames[sIdx]);
		}

		return result;
	}

	/**
	 * Merges one invocation and, recursively, all its descendants into the per-service table keyed
	 * by ServiceName. Own time starts as the invocation's full elapsed time, and each child's
	 * elapsed time is then subtracted from its parent's accumulator. For example, A at 100 ms
	 * calling B at 30 ms ends with A own 70, A with-children 100, and B own and with-children 30.
	 */
	private static void populateServiceAccumulators(Hashtable sAccs, String parentServiceName, IData SOURCE)
	{
		if (SOURCE != null)
		{
			// instantiate SOURCE cursor, and extract related information
			IDataCursor SOURCE_CUR = SOURCE.getCursor();
				// local array with child invocations
				IData[] childInvocations = IDataUtil.getIDataArray(SOURCE_CUR, "ChildInvocations");

				//	Actual Data

				String actual_serviceName = IDataUtil.getString(SOURCE_CUR, "ServiceName");

				// "CallCount" is later used as the divisor when computing average times.
					Long new$CallCount = (Long) IDataUtil.get(SOURCE_CUR, "CallCount");

				Long new$ExceptionCount = (Long) IDataUtil.get(SOURCE_CUR, "ExceptionCount");

				// Elapsed milis and CPU nanos of this invocation, including its children.
				// They are also subtracted from the parent's own times below.
					Long new$ElapsedMillis = (Long) IDataUtil.get(SOURCE_CUR, "ElapsedMillis");
					Long new$CPUNanos = (Long) IDataUtil.get(SOURCE_CUR, "CPUNanos");

				// Min and max values replace the accumulated ones only when they extend the range.
					Long new$MinElapsedMillis = (Long) IDataUtil.get(SOURCE_CUR, "MinElapsedMillis");
					Long new$MaxElapsedMillis = (Long) IDataUtil.get(SOURCE_CUR, "MaxElapsedMillis");
					Long new$MinCPUNanos = (Long) IDataUtil.get(SOURCE_CUR, "MinCPUNanos");
					Long new$MaxCPUNanos = (Long) IDataUtil.get(SOURCE_CUR, "MaxCPUNanos");

				// End Actual Data

				// retrieve old accumulators
				IData TARGET = (IData) sAccs.get(actual_serviceName);

				// An existing accumulator is updated by adding counts and times. The min and max
				// fields change only when the new value extends the recorded range.
				if (TARGET != null)
				{
					IDataCursor TARGET_CUR = TARGET.getCursor();

						// Accumulator old values
						Long old$CallCount = (Long) IDataUtil.get(TARGET_CUR, "CallCount");
						Long old$ExceptionCount = (Long) IDataUtil.get(TARGET_CUR, "ExceptionCount");
						Long old$OwnElapsedMillis = (Long) IDataUtil.get(TARGET_CUR, "OwnElapsedMillis");
						Long old$OwnCPUNanos = (Long) IDataUtil.get(TARGET_CUR, "OwnCPUNanos");
						Long old$WithChildrenElapsedMillis = (Long) IDataUtil.get(TARGET_CUR, "WithChildrenElapsedMillis");
						Long old$WithChildrenCPUNanos = (Long) IDataUtil.get(TARGET_CUR, "WithChildrenCPUNanos");
							Long old$WithChildrenElapsedMillisMin = (Long) IDataUtil.get(TARGET_CUR, "WithChildrenElapsedMillisMin");
							Long old$WithChildrenElapsedMillisMax = (Long) IDataUtil.get(TARGET_CUR, "WithChildrenElapsedMillisMax");
							Long old$WithChildrenCPUNanosMin = (Long) IDataUtil.get(TARGET_CUR, "WithChildrenCPUNanosMin");
							Long old$WithChildrenCPUNanosMax = (Long) IDataUtil.get(TARGET_CUR, "WithChildrenCPUNanosMax");

						// accumulates counts

							IDataUtil.put(TARGET_CUR, "CallCount", new Long(new$CallCount.longValue() + old$CallCount.longValue()));
							IDataUtil.put(TARGET_CUR, "ExceptionCount", new Long(new$ExceptionCount.longValue() + old$ExceptionCount.longValue()));

						// accumulates times
							// with-children elapsed and CPU times always take the
							// preaccumulated values + new elapsed and CPU times

							IDataUtil.put(TARGET_CUR, "WithChildrenElapsedMillis", new Long(new$ElapsedMillis.longValue() + old$WithChildrenElapsedMillis.longValue()));
							// Own time takes the whole elapsed time here. The share of children is
							// removed when those children are processed with this service as their
							// parent.
							IDataUtil.put(TARGET_CUR, "OwnElapsedMillis", new Long(new$ElapsedMillis.longValue() + old$OwnElapsedMillis.longValue()));
							IDataUtil.put(TARGET_CUR, "WithChildrenCPUNanos", new Long(new$CPUNanos.longValue() + old$WithChildrenCPUNanos.longValue()));
							IDataUtil.put(TARGET_CUR, "OwnCPUNanos", new Long(new$CPUNanos.longValue() + old$OwnCPUNanos.longValue()));

							// keeps minimun and maximum actual values

							if (new$MinElapsedMillis != null && (old$WithChildrenElapsedMillisMin == null || new$MinElapsedMillis < old$WithChildrenElapsedMillisMin))
								IDataUtil.put(TARGET_CUR, "WithChildrenElapsedMillisMin", new Long(new$MinElapsedMillis.longValue()));

							// A null old max counts as unset, so the first non-null max seen is
							// always stored.
							if (new$MaxElapsedMillis != null && (old$WithChildrenElapsedMillisMax == null || new$MaxElapsedMillis > old$WithChildrenElapsedMillisMax))
								IDataUtil.put(TARGET_CUR, "WithChildrenElapsedMillisMax", new Long(new$MaxElapsedMillis.longValue()));

							if (new$MinCPUNanos != null && (old$WithChildrenCPUNanosMin == null || new$MinCPUNanos < old$WithChildrenCPUNanosMin))
								IDataUtil.put(TARGET_CUR, "WithChildrenCPUNanosMin", new Long(new$MinCPUNanos.longValue()));

							if (new$MaxCPUNanos != null && (old$WithChildrenCPUNanosMax == null || new$MaxCPUNanos > old$WithChildrenCPUNanosMax))
								IDataUtil.put(TARGET_CUR, "WithChildrenCPUNanosMax", new Long(new$MaxCPUNanos.longValue()));

					TARGET_CUR.destroy();
				}
				else
				{
					// create new accumulator
					TARGET = IDataFactory.create();
					// A first occurrence seeds every field directly from the invocation. Own and
					// with-children times therefore start equal until the children are subtracted.
					IDataCursor TARGET_CUR = TARGET.getCursor();

						// constants
						IDataUtil.put(TARGET_CUR, "PackageName", IDataUtil.get(SOURCE_CUR, "PackageName"));
						IDataUtil.put(TARGET_CUR, "ServiceName", IDataUtil.get(SOURCE_CUR, "ServiceName"));

						// counts and own times
						IDataUtil.put(TARGET_CUR, "CallCount", IDataUtil.get(SOURCE_CUR, "CallCount"));
						IDataUtil.put(TARGET_CUR, "ExceptionCount", IDataUtil.get(SOURCE_CUR, "ExceptionCount"));
						IDataUtil.put(TARGET_CUR, "OwnElapsedMillis", IDataUtil.get(SOURCE_CUR, "ElapsedMillis"));
						IDataUtil.put(TARGET_CUR, "OwnCPUNanos", IDataUtil.get(SOURCE_CUR, "CPUNanos"));

						// with-children times, min and max values
						IDataUtil.put(TARGET_CUR, "WithChildrenElapsedMillis", IDataUtil.get(SOURCE_CUR, "ElapsedMillis"));
						IDataUtil.put(TARGET_CUR, "WithChildrenCPUNanos", IDataUtil.get(SOURCE_CUR, "CPUNanos"));
						IDataUtil.put(TARGET_CUR, "WithChildrenElapsedMillisMin", IDataUtil.get(SOURCE_CUR, "MinElapsedMillis"));
						IDataUtil.put(TARGET_CUR, "WithChildrenElapsedMillisMax", IDataUtil.get(SOURCE_CUR, "MaxElapsedMillis"));
						IDataUtil.put(TARGET_CUR, "WithChildrenCPUNanosMin", IDataUtil.get(SOURCE_CUR, "MinCPUNanos"));
						IDataUtil.put(TARGET_CUR, "WithChildrenCPUNanosMax", IDataUtil.get(SOURCE_CUR, "MaxCPUNanos"));

						// CallingServiceName is recorded only from the first invocation seen for a
						// service. Later invocations never change it.
						String callingServiceName = IDataUtil.getString(SOURCE_CUR, "CallingServiceName");
						if (callingServiceName != null)
							IDataUtil.put(TARGET_CUR, "CallingServiceName", callingServiceName);

						// puts new accumulator into table
						sAccs.put(actual_serviceName, TARGET);
					TARGET_CUR.destroy();
				}

				// The parent is always already in the table, because this method inserts or
				// updates a service before recursing into its children. The lookup uses the
				// parent's name, so all calls of a service share one own-time pool.
				if (parentServiceName != null)
				{
					// subtract this invocation's times from the parent's own times
					TARGET = (IData) sAccs.get(parentServiceName);

					IDataCursor TARGET_CUR = TARGET.getCursor();
						// Accumulator old values
						Long parent$old$OwnElapsedMillis = (Long) IDataUtil.get(TARGET_CUR, "OwnElapsedMillis");
						Long parent$old$OwnCPUNanos = (Long) IDataUtil.get(TARGET_CUR, "OwnCPUNanos");

							IDataUtil.put(TARGET_CUR, "OwnElapsedMillis",  new Long(parent$old$OwnElapsedMillis.longValue() - new$ElapsedMillis.longValue()));
							IDataUtil.put(TARGET_CUR, "OwnCPUNanos", new Long(parent$old$OwnCPUNanos.longValue() - new$CPUNanos.longValue()));
					TARGET_CUR.destroy();
				}

				// for each child, recursively populate
				if (childInvocations != null)
				{
					int childInvocationsLength = childInvocations.length;
					for (int ciIdx = 0; ciIdx < childInvocationsLength; ciIdx++)
					{
						// This invocation's service name is passed down, so each child's times are
						// subtracted from this service's accumulator.
						analyze.populateServiceAccumulators(sAccs, actual_serviceName, childInvocations[ciIdx]);
					}
				}

				// finalizes
			SOURCE_CUR.destroy();
		}
	}

	/**
	 * Marks as used every service that appears anywhere in one invocation tree, for packages
	 * present in the work list. Packages not in the list are skipped, but their subtrees are still
	 * walked.
	 */
	private static void populateCodeCoverage(Hashtable packageList, IData SOURCE)
	{
		if (SOURCE != null)
		{
			// instantiate SOURCE cursor, and extract related information
			IDataCursor SOURCE_CUR = SOURCE.getCursor();

				String packageName = IDataUtil.getString(SOURCE_CUR, "PackageName");
				IData TARGET = (IData) packageList.get(packageName);

				if (TARGET != null)
				{
					String serviceName = IDataUtil.getString(SOURCE_CUR, "ServiceName");

					IDataCursor TARGET_CUR = TARGET.getCursor();
						Vector usedServicesList = (Vector) IDataUtil.get(TARGET_CUR, "UsedServicesList");
						Vector unusedServicesList = (Vector) IDataUtil.get(TARGET_CUR, "UnusedServicesList");
						// The contains check makes repeat invocations of a service count once.
						// Removing a name that was never listed as unused leaves the unused list
						// unchanged.
						if (!usedServicesList.contains(serviceName))
						{
							usedServicesList.add(serviceName);
							unusedServicesList.remove(serviceName);
						}
					TARGET_CUR.destroy();
				}

				// for each child, recursively populate
				IData[] childInvocations = IDataUtil.getIDataArray(SOURCE_CUR, "ChildInvocations");

				if (childInvocations != null)
				{
					for (int ciIdx = 0; ciIdx < childInvocations.length; ciIdx++)
					{
						analyze.populateCodeCoverage(packageList, childInvocations[ciIdx]);
					}
				}

			// finalize
			SOURCE_CUR.destroy();
		}
	}

	/**
	 * Rebuilds one invocation and its subtree as result records, or returns null when the node is
	 * filtered out. Filters apply only to the node given here; children are always rebuilt without
	 * filters. When a call stack is given, the node at depth d is compared with callStack[d] to
	 * mark frames that are still running.
	 */
	private static IData getBrowseSnapshotAccumulators(IData SOURCE, RE[] AUX_RE_PackagePatterns, long MinElapsedTime, IData[] callStack, int callStackIdx, long sampleEndTime)
	{
		IData TARGET_accumulators = null;

		if (SOURCE != null)
		{
			// instantiate SOURCE cursor, and extract related information
			IDataCursor SOURCE_CUR = SOURCE.getCursor();
				boolean isReportable = false;


					// ** check filters **

					String PackageName = IDataUtil.getString(SOURCE_CUR, "PackageName");

					// 1. Packages

					if (AUX_RE_PackagePatterns != analyze.NO_FILTER_PackageName)
					{
						// assign flag to be entered
						isReportable = true;
						// The loop stops once a pattern matches, and the node is then excluded.
						for (int pIdx=0; pIdx < AUX_RE_PackagePatterns.length && isReportable; pIdx++)
						{
							if (AUX_RE_PackagePatterns[pIdx].match(PackageName))
								isReportable = false; // not to be reported
						}
					}
					else
					{
						// assign flag to be entered
						isReportable = true;
					}

					// 2. Elapsed Time Milis (with children)

					Long WithChildrenElapsedMillis = (Long) IDataUtil.get(SOURCE_CUR, "ElapsedMillis");

					// The threshold is compared with the with-children elapsed time, not the own
					// time. For example, a 120 ms node with a 100 ms child passes a 100 ms filter
					// even though its own time is 20 ms.
					if (isReportable && MinElapsedTime != analyze.NO_FILTER_ElapsedTime)
					{
						// assign flag to be entered
						isReportable = (WithChildrenElapsedMillis.longValue() >= MinElapsedTime);
					}

				// ** if not filtered **

				if (isReportable)
				{
					// ** results **
					Long WithChildrenCPUNanos = (Long) IDataUtil.get(SOURCE_CUR, "CPUNanos");
					// ** end results **

					//	**
					// Note: own elapsed time is derived as:
					//
					// 	SOURCE.ownElapsedMillis == SOURCE.elapsedMillis - sum (SOURCE.children[].elapsedMillis)
					//	**

					long childrenElapsedMillis = 0;
					long childrenCPUNanos = 0;
					IData[] ARRAY_TARGET_childInvocations = null;

					// recurse into child invocations until reaching the tree leaves,
					// populating data necessary to compute own elapsed time
					IData[] childInvocations = IDataUtil.getIDataArray(SOURCE_CUR, "ChildInvocations");

					// Children are rebuilt with both filters off, so each child record exists and
					// its with-children times can be summed. The depth index grows by one per
					// level, and stays -1 when there is no stack.
					if (childInvocations != null && childInvocations.length > 0)
					{
						ARRAY_TARGET_childInvocations = new IData[childInvocations.length];

						for (int ciIdx = 0; ciIdx < childInvocations.length; ciIdx++)
						{
							// get childRecord time data, to be added to child records data
							ARRAY_TARGET_childInvocations[ciIdx] = analyze.getBrowseSnapshotAccumulators(childInvocations[ciIdx], analyze.NO_FILTER_PackageName, analyze.NO_FILTER_ElapsedTime, callStack, (callStack == null)?-1:callStackIdx + 1,  sampleEndTime);

							IDataCursor childInvocations_CUR = ARRAY_TARGET_childInvocations[ciIdx].getCursor();

									// Only direct children are summed. Each child's with-children
									// time already includes its own subtree.
									childrenElapsedMillis += ((Long) IDataUtil.get(childInvocations_CUR, "WithChildrenElapsedMillis")).longValue();
									childrenCPUNanos += ((Long) IDataUtil.get(childInvocations_CUR, "WithChildrenCPUNanos")).longValue();
							childInvocations_CUR.destroy();
						}
					}

					// prepare result data
					TARGET_accumulators = IDataFactory.create();
					IDataCursor TARGET_accumulators_CUR = TARGET_accumulators.getCursor();
						IDataUtil.put(TARGET_accumulators_CUR, "PackageName", PackageName);
						IDataUtil.put(TARGET_accumulators_CUR, "ServiceName", IDataUtil.getString(SOURCE_CUR, "ServiceName"));

						// copy counts and optional values
						IDataUtil.put(TARGET_accumulators_CUR, "CallCount", IDataUtil.get(SOURCE_CUR, "CallCount"));
						IDataUtil.put(TARGET_accumulators_CUR, "ExceptionCount", IDataUtil.get(SOURCE_CUR, "ExceptionCount"));
						analyze.putNotNull(TARGET_accumulators_CUR, "CallingServiceName", SOURCE_CUR, "CallingServiceName");
						analyze.putNotNull(TARGET_accumulators_CUR, "WithChildrenElapsedMillisMin", SOURCE_CUR, "MinElapsedMillis");
						analyze.putNotNull(TARGET_accumulators_CUR, "WithChildrenElapsedMillisMax", SOURCE_CUR, "MaxElapsedMillis");
						analyze.putNotNull(TARGET_accumulators_CUR, "WithChildrenCPUNanosMin", SOURCE_CUR, "MinCPUNanos");
						analyze.putNotNull(TARGET_accumulators_CUR, "WithChildrenCPUNanosMax", SOURCE_CUR, "MaxCPUNanos");
						analyze.putNotNull(TARGET_accumulators_CUR, "IsUnlicensed", SOURCE_CUR, "IsUnlicensed");
						analyze.putNotNull(TARGET_accumulators_CUR, "AggregatedCount", SOURCE_CUR, "AggregatedCount");

						// put calculated values
						IDataUtil.put(TARGET_accumulators_CUR, "OwnElapsedMillis", new Long(WithChildrenElapsedMillis.longValue() - childrenElapsedMillis));
						IDataUtil.put(TARGET_accumulators_CUR, "OwnCPUNanos", new Long(WithChildrenCPUNanos.longValue() - childrenCPUNanos));
						IDataUtil.put(TARGET_accumulators_CUR, "WithChildrenElapsedMillis", WithChildrenElapsedMillis);
						IDataUtil.put(TARGET_accumulators_CUR, "WithChildrenCPUNanos", WithChildrenCPUNanos);

						// The length check skips nodes deeper than the stack, and a null frame
						// leaves IsOnStack unset.
						if (callStack != null && callStack.length >= callStackIdx + 1 && callStack[callStackIdx] != null)
						{
							IDataCursor frame_CUR = callStack[callStackIdx].getCursor();
								// check if invocation actually is a member of callStack
									String serviceName = IDataUtil.getString(frame_CUR, "ServiceName");
									String invocationServiceName = IDataUtil.getString(SOURCE_CUR, "ServiceName");
									// Only the service name is compared, so any sibling at this
									// depth with the frame's service name is marked as on the
									// stack.
									boolean isOnStack = invocationServiceName.equals(serviceName);
									IDataUtil.put(TARGET_accumulators_CUR, "IsOnStack", new Boolean(isOnStack));

									if (isOnStack)
									{
										// The last frame of the call stack is the innermost
										// running call, so it is flagged as the top of the stack.
										if (callStackIdx == callStack.length - 1)
											IDataUtil.put(TARGET_accumulators_CUR, "IsAtTopOfStack", new Boolean(true));

										Date instanceBeginTime = (Date) IDataUtil.get(frame_CUR, "BeginTime");

										// Running time is measured up to the sample end, not to
										// the current time. For example, an end time of 10,000 ms
										// with a frame begin time of 9,200 ms gives 800.
										if (instanceBeginTime != null)
											IDataUtil.put(TARGET_accumulators_CUR, "RunningElapsedMillis", new Long(sampleEndTime - instanceBeginTime.getTime()));
									}
							frame_CUR.destroy();
						}

						// Leaf nodes get no ChildInvocations key at all, rather than an empty
						// array.
						if (ARRAY_TARGET_childInvocations != null)
							IDataUtil.put(TARGET_accumulators_CUR, "ChildInvocations", ARRAY_TARGET_childInvocations);

					TARGET_accumulators_CUR.destroy();
				}

			// destroy
			SOURCE_CUR.destroy();
		}

		// Returns null when the source is null or the node is filtered out. Callers remove these
		// null results.
		return TARGET_accumulators;
	}

	/**
	 * Turns one thread-dump entry into a record holding the thread's name and last-event data,
	 * plus its RootInvocation tree marked against the thread's CallStack. The thread is dropped
	 * (null) when it has no root invocation or when that root's package matches an exclusion
	 * pattern.
	 */
	private static IData getBrowseThreadDumpAccumulators(IData SOURCE, RE[] AUX_RE_PackagePatterns, long sampleEndTime)
	{
		IData TARGET_accumulators = null;

		if (SOURCE != null)
		{
			IDataCursor SOURCE_CUR = SOURCE.getCursor();

					boolean isReportable = false;

					// 1. filter by root invocation

					IData methodEntry = IDataUtil.getIData(SOURCE_CUR, "RootInvocation");
					// Threads without a RootInvocation are never reported, whatever the filters
					// are.
					if (methodEntry != null)
					{
						IDataCursor methodEntry_CUR = methodEntry.getCursor();
							// filter on package name
							String PackageName = IDataUtil.getString(methodEntry_CUR, "PackageName");
							// Packages
							if (AUX_RE_PackagePatterns != analyze.NO_FILTER_PackageName)
							{
								// assign flag to be entered
								isReportable = true;
								for (int pIdx=0; pIdx < AUX_RE_PackagePatterns.length && isReportable; pIdx++)
								{
									if (AUX_RE_PackagePatterns[pIdx].match(PackageName))
										isReportable = false; // not to be reported
								}
							}
							else
							{
								// assign flag to be entered
								isReportable = true;
							}
						methodEntry_CUR.destroy();

						if (isReportable)
						{
							// The call stack is aligned with the tree from depth 0, so
							// callStack[0] is compared with the root invocation.
							IData callStack[] = IDataUtil.getIDataArray(SOURCE_CUR, "CallStack");

							TARGET_accumulators = IDataFactory.create();
							IDataCursor TARGET_accumulators_CUR = TARGET_accumulators.getCursor();
								// These thread-level fields are copied unchanged, beside the
								// rebuilt tree.
								IDataUtil.put(TARGET_accumulators_CUR, "Name", IDataUtil.get(SOURCE_CUR, "Name"));
								IDataUtil.put(TARGET_accumulators_CUR, "LastEventBeginTime", IDataUtil.get(SOURCE_CUR, "LastEventBeginTime"));
								IDataUtil.put(TARGET_accumulators_CUR, "LastEventBeginCPUNanos", IDataUtil.get(SOURCE_CUR, "LastEventBeginCPUNanos"));

								// build the invocation tree recursively, computing own
								// and with-children times against the call stack
								IData invocationTree = analyze.getBrowseSnapshotAccumulators(methodEntry, analyze.NO_FILTER_PackageName, analyze.NO_FILTER_ElapsedTime, callStack, 0, sampleEndTime);

								if (invocationTree != null)
									IDataUtil.put(TARGET_accumulators_CUR, "RootInvocation", invocationTree);

							TARGET_accumulators_CUR.destroy();
						}
					}

				// finish handling variables
			SOURCE_CUR.destroy();
		}

		// Returns null for threads that are filtered out or have no root invocation.
		// browseRunningServices removes these from the output.
		return TARGET_accumulators;
	}
}
