/*
 * Turns profiler sample data in an Integration Server pipeline into display-ready strings.
 * refreshTimeFormat reparses a single "timeValue" string and writes a trimmed form back under the
 * same key. setAsReport reads a "source" record and builds a new "targetView" record from it: the
 * header fields, formatted dates, one row per service accumulator, and optional grand totals. Each
 * method opens a pipeline cursor and destroys it in finally, and rewraps any exception as a
 * ServiceException carrying only the original message.
 */
package wia.pub.issprofiler.ui;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.amabr.util.TimeFormat;
import com.oblano.wm.is.profiler.ui.ValueHelper;
import com.oblano.wm.is.util.ServiceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class viewPerService
{
/**
 * The value is rewritten in place, so callers read the result from the same "timeValue" key they
 * supplied. If the value is absent or blank, the pipeline is left unchanged.
 */
public static final void refreshTimeFormat(IData pipeline) throws com.wm.app.b2b.server.ServiceException
{
  IDataCursor xPipeline_CUR = pipeline.getCursor();
  String xSourceValue = IDataUtil.getString(xPipeline_CUR,"timeValue");
  try
  {
    // A value of only spaces, such as "   ", trims to length zero and is skipped rather than
    // passed to the parser.
    if (xSourceValue != null && xSourceValue.trim().length() > 0)
    {
      TimeFormat xTimeFormat = new TimeFormat();
      Time xTimeValue = xTimeFormat.parse(xSourceValue);
      IDataUtil.put(xPipeline_CUR, "timeValue", ValueHelper.getTrimmedTime(xTimeValue)); 
    }  
  }
  catch(Exception e)
  {
    throw new com.wm.app.b2b.server.ServiceException(e.getMessage());
  }
  finally
  {
    xPipeline_CUR.destroy();
  }
}

/**
 * Reads "source" and "dateFormatMask" from the pipeline and writes "targetView". Every output
 * value is a String, so the view can be displayed without further conversion.
 */
public static final void setAsReport (IData pipeline) throws com.wm.app.b2b.server.ServiceException
{
  IDataCursor xPipelineCursor = pipeline.getCursor();
  IData xSource = IDataUtil.getIData(xPipelineCursor, "source");
  String xDateFormatMask = IDataUtil.getString(xPipelineCursor, "dateFormatMask");
  IData xTargetView = IDataFactory.create();
  
  try
  {
    if (xSource != null)
    {
      // The mask is applied to both SampleBeginTime and SampleEndTime, and those entries must hold
      // java.util.Date objects for the casts below to succeed.
      SimpleDateFormat xSDF = new SimpleDateFormat(xDateFormatMask);

      IDataCursor xTargetViewCursor = xTargetView.getCursor();    
      IDataCursor xSourceCursor = xSource.getCursor();

      IDataUtil.put(xTargetViewCursor, "SampleKey", IDataUtil.getString(xSourceCursor, "SampleKey"));
      IDataUtil.put(xTargetViewCursor, "ServerName", IDataUtil.getString(xSourceCursor, "ServerName"));
      IDataUtil.put(xTargetViewCursor, "SampleBeginTime", xSDF.format((Date)IDataUtil.get(xSourceCursor, "SampleBeginTime")));
      IDataUtil.put(xTargetViewCursor, "SampleEndTime", xSDF.format((Date)IDataUtil.get(xSourceCursor, "SampleEndTime")));
      
      // GrandTotals is read only inside this branch, so a source without ServiceAccumulators
      // yields a view with neither rows nor totals.
      IData[] xServiceAccumulators = IDataUtil.getIDataArray(xSourceCursor, "ServiceAccumulators");
      if(xServiceAccumulators != null)
      {
        // Output rows keep the same length and index order as the input accumulators.
        IData[] xTargetServiceAccumulators = new IData[xServiceAccumulators.length];
        for(int xIdx = 0; xIdx < xServiceAccumulators.length; xIdx++)
        {
          IDataCursor xServiceAccumulatorsCursor = xServiceAccumulators[xIdx].getCursor();
          String xPackageName = IDataUtil.getString(xServiceAccumulatorsCursor, "PackageName");
          String xServiceName = IDataUtil.getString(xServiceAccumulatorsCursor, "ServiceName");
          Long xCallCount = (Long)IDataUtil.get(xServiceAccumulatorsCursor, "CallCount");
          Long xExceptionCount = (Long)IDataUtil.get(xServiceAccumulatorsCursor, "ExceptionCount");
          // CPU times arrive in nanoseconds and are rounded to milliseconds
          Time xOwnElapsedTime = new Time(((Long)IDataUtil.get(xServiceAccumulatorsCursor, "OwnElapsedMillis")).longValue());
          // Dividing by a double before rounding gives millisecond precision. For example,
          // 2,499,999 ns becomes 2.499999 and rounds to 2 ms, while 2,500,000 ns rounds up to 3
          // ms.
          Time xOwnSpentTime = new Time(Math.round(((Long)IDataUtil.get(xServiceAccumulatorsCursor, "OwnCPUNanos")).longValue()/(double)1000000));
          Time xWithChildrenElapsedTime = new Time(((Long)IDataUtil.get(xServiceAccumulatorsCursor, "WithChildrenElapsedMillis")).longValue());
          Time xWithChildrenSpentTime = new Time(Math.round(((Long)IDataUtil.get(xServiceAccumulatorsCursor, "WithChildrenCPUNanos")).longValue() / (double)1000000));
          
          Time xWithChildrenElapsedTimeMin = new Time(((Long)IDataUtil.get(xServiceAccumulatorsCursor, "WithChildrenElapsedMillisMin")).longValue());
          Time xWithChildrenElapsedTimeMax = new Time(((Long)IDataUtil.get(xServiceAccumulatorsCursor, "WithChildrenElapsedMillisMax")).longValue());
          
          Time xWithChildrenSpentTimeMin = new Time(Math.round(((Long)IDataUtil.get(xServiceAccumulatorsCursor, "WithChildrenCPUNanosMin")).longValue() / (double)1000000));
          Time xWithChildrenSpentTimeMax = new Time(Math.round(((Long)IDataUtil.get(xServiceAccumulatorsCursor, "WithChildrenCPUNanosMax")).longValue() / (double)1000000));
          
          // The cursor is released once every field has been read. The comparisons and output
          // below work only on the extracted locals.
          xServiceAccumulatorsCursor.destroy();

          // Elapsed time is raised to the CPU time when the CPU time exceeds it
          if (xOwnSpentTime.compareTo(xOwnElapsedTime) > 0)
          {
            // Raising elapsed to CPU time keeps the rule that elapsed is never below CPU time. The
            // excess is logged before elapsed is raised.
            com.wm.util.Debug.log(6,
                                  "ISSPROF.ViewPerService",
                                  "Own CPU time is larger than Elapsed by " + (xOwnSpentTime.getAsMilliseconds() - xOwnElapsedTime.getAsMilliseconds()) + " millisecond(s).");
            xOwnElapsedTime.set(xOwnSpentTime.getAsMilliseconds());
          }
          // The with-children pair follows the same rule as the own pair. For example, with CPU at
          // 12 ms and elapsed at 10 ms, 2 is logged and elapsed becomes 12. The min and max values
          // are not compared or adjusted.
          if (xWithChildrenSpentTime.compareTo(xWithChildrenElapsedTime) > 0)
          {
            com.wm.util.Debug.log(6,
                                  "ISSPROF.ViewPerServic]",
                                  "WithChildren CPU time is larger than Elapsed by " + (xWithChildrenSpentTime.getAsMilliseconds() - xWithChildrenElapsedTime.getAsMilliseconds()) + " millisecond(s).");
            xWithChildrenElapsedTime.set(xWithChildrenSpentTime.getAsMilliseconds());
          }
          
          String xServiceType = null;
          try
          {
            // If the lookup throws, the type falls back to a marker value instead of failing the
            // whole report. The literal name "[unlicensed]" maps to "unlicensed", and every other
            // failing name maps to "warning".
            xServiceType = ServiceInfo.getServiceType(xServiceName);
          }
          catch(Exception se)
          {
            if (xServiceName.equals("[unlicensed]"))
              xServiceType = "unlicensed";
            else 
              xServiceType = "warning";
          }
          
          // Each row is a fresh IData, so the source accumulators are never modified. The counts
          // are stored as their decimal strings through toString.
          IData xTarget = IDataFactory.create();
          IDataCursor xTargetCursor = xTarget.getCursor();
          IDataUtil.put(xTargetCursor, "PackageName", xPackageName);
          IDataUtil.put(xTargetCursor, "ServiceName", xServiceName);
          IDataUtil.put(xTargetCursor, "ServiceType", xServiceType);
          IDataUtil.put(xTargetCursor, "CallCount", xCallCount.toString());
          IDataUtil.put(xTargetCursor, "ExceptionCount", xExceptionCount.toString());
          IDataUtil.put(xTargetCursor, "OwnElapsedTime", ValueHelper.getTrimmedTime(xOwnElapsedTime));
          IDataUtil.put(xTargetCursor, "OwnSpentTime", ValueHelper.getTrimmedTime(xOwnSpentTime));
          IDataUtil.put(xTargetCursor, "WithChildrenElapsedTime", ValueHelper.getTrimmedTime(xWithChildrenElapsedTime));
          IDataUtil.put(xTargetCursor, "WithChildrenSpentTime", ValueHelper.getTrimmedTime(xWithChildrenSpentTime));
          IDataUtil.put(xTargetCursor, "WithChildrenElapsedTimeMin", ValueHelper.getTrimmedTime(xWithChildrenElapsedTimeMin));
          IDataUtil.put(xTargetCursor, "WithChildrenElapsedTimeMax", ValueHelper.getTrimmedTime(xWithChildrenElapsedTimeMax));
          IDataUtil.put(xTargetCursor, "WithChildrenSpentTimeMin", ValueHelper.getTrimmedTime(xWithChildrenSpentTimeMin));
          IDataUtil.put(xTargetCursor, "WithChildrenSpentTimeMax", ValueHelper.getTrimmedTime(xWithChildrenSpentTimeMax));
          xTargetCursor.destroy();
          xTargetServiceAccumulators[xIdx] = xTarget;
        }
        // The array is put only after the loop has finished, so a failure on any row leaves
        // ServiceAccumulators out of the view entirely.
        IDataUtil.put(xTargetViewCursor, "ServiceAccumulators", xTargetServiceAccumulators);
          
        // The totals carry only the four own and with-children times, with the same
        // nanosecond-to-millisecond rounding. The elapsed-versus-CPU adjustment is not applied to
        // them.
        IData xGrandTotals = IDataUtil.getIData(xSourceCursor, "GrandTotals");
        if (xGrandTotals != null)
        {
          IData xTargetGrandTotals = IDataFactory.create();
          IDataCursor xTargetGrandTotalsCursor = xTargetGrandTotals.getCursor();
          IDataCursor xGrandTotalsCursor = xGrandTotals.getCursor();
          Time xOwnElapsedTime = new Time(((Long)IDataUtil.get(xGrandTotalsCursor, "OwnElapsedMillis")).longValue());
          Time xOwnSpentTime = new Time(Math.round(((Long)IDataUtil.get(xGrandTotalsCursor, "OwnCPUNanos")).longValue()/(double)1000000));
          Time xWithChildrenElapsedTime = new Time(((Long)IDataUtil.get(xGrandTotalsCursor, "WithChildrenElapsedMillis")).longValue());
          Time xWithChildrenSpentTime = new Time(Math.round(((Long)IDataUtil.get(xGrandTotalsCursor, "WithChildrenCPUNanos")).longValue() / (double)1000000));
          IDataUtil.put(xTargetGrandTotalsCursor, "OwnElapsedTime", ValueHelper.getTrimmedTime(xOwnElapsedTime));
          IDataUtil.put(xTargetGrandTotalsCursor, "OwnSpentTime", ValueHelper.getTrimmedTime(xOwnSpentTime));
          IDataUtil.put(xTargetGrandTotalsCursor, "WithChildrenElapsedTime", ValueHelper.getTrimmedTime(xWithChildrenElapsedTime));
          IDataUtil.put(xTargetGrandTotalsCursor, "WithChildrenSpentTime", ValueHelper.getTrimmedTime(xWithChildrenSpentTime));
          xGrandTotalsCursor.destroy();
          xTargetGrandTotalsCursor.destroy();
          IDataUtil.put(xTargetViewCursor, "GrandTotals", xTargetGrandTotals);
        }
      }
      xSourceCursor.destroy();
      xTargetViewCursor.destroy();
    }
  }
  catch(Exception exn)
  {
    throw new com.wm.app.b2b.server.ServiceException(exn.getMessage());
  }
  finally
  {
    // Running in finally places targetView in the pipeline in every case. If source is null, the
    // view is empty. If an exception occurs partway, the view holds whatever fields were written
    // before the failure.
    IDataUtil.put(xPipelineCursor, "targetView", xTargetView);
    xPipelineCursor.destroy();
  }
}
/**
 * The class declares no fields, so this shared instance, like those from _newInstance, carries no
 * state. Both public methods are static and work only on the pipeline they receive.
 */
static final viewPerService _instance = new viewPerService();

static viewPerService _newInstance() { return new viewPerService(); }

static viewPerService _cast(Object o) { return (viewPerService)o; }
}
