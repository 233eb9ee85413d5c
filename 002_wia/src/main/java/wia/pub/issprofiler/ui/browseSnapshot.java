package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.wm.is.profiler.ui.BSScriptHelper;
import com.oblano.wm.is.profiler.ui.ValueHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class supports browsing of a snapshot by dynamically embedding piece of Javascript code in page
 * response.
 * <P>
 * <B>Main methods</B>:
 * <P>
 * <dl>
 * <dt><b>generateTreeScript</b></dt>
 * <dd>Generates the piece of Javascript code embedded in page and returns it in script.</dd>
 * </dl>
 */
public final class browseSnapshot
{
  static final browseSnapshot _instance = new browseSnapshot();

  static browseSnapshot _newInstance() { return new browseSnapshot(); }
  static browseSnapshot _cast(Object o) { return (browseSnapshot)o; }


  /**
   * Generates the tree script of a snapshot, or renders a page of a previously generated one.
   *
   * @param pipeline IData document containing:
   *    in object pageNumber: page to render from the BrowsingState stored in session
   *    in object source:
   *    config
   *      - objectName: the name to use for piece of Javascript object
   *      - serverPageURL: the URL to the server details
   *      - servicePageURL: the URL to the services details
   *      - imagesFolder: the relative path to the images folder used by the Javascript objet
   *      - pageSize: size of the internale pages (not user display page)
   *
   *    out object script: A Javascript object
   */
  public static final void generateTreeScript(IData pipeline) throws ServiceException
  {
    /** get input **/
    IDataCursor xPipelineCursor = pipeline.getCursor();
    // pageNumber decides the mode. When present, an already built BrowsingState is taken from the
    // session. When absent, the tree is built from source and config.
    Integer xPageNumber = (Integer)IDataUtil.get(xPipelineCursor, "pageNumber");
    try
    { if (null != xPageNumber)
      { /** Servlet session exists? **/
        Session xSession = Service.getSession();
        if (null == xSession)
          throw new ServiceException("Paging requires a active Session.");

        /** Getting BrowsingState... **/
        BrowsingState xBS = (BrowsingState)xSession.get(KEY_BROWSINGSTATE);
        if (null == xBS)
          throw new ServiceException("BrowsingState object is missing from Session.");

        /** Validating and rendering page number... **/
        int xTargetPage = xPageNumber.intValue();
        // Pages are numbered from 1 to pageCount inclusive.
        if ((xTargetPage < 1) || (xTargetPage > xBS.pageCount))
          throw new ServiceException("Invalid page number: "+xTargetPage);

        /** OK, set output **/
        IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, xTargetPage).toString());
        // Paging values are written as strings, except the three flags, which are Booleans.
        setPaging(xPipelineCursor, xBS, xTargetPage);
      }
      else
      { /** get input source **/
        IData xSource = IDataUtil.getIData(xPipelineCursor, "source");
        IData xConfig = IDataUtil.getIData(xPipelineCursor, "config");

        // When source or config is missing, no output is set at all, not even paging values.
        if ((null != xSource) && (null != xConfig))
        { /** get config **/
          IDataCursor xConfig_CUR = xConfig.getCursor();
          String xObjectName = IDataUtil.getString(xConfig_CUR, "objectName");
          String xServerPageURL = IDataUtil.getString(xConfig_CUR, "serverPageURL");
          String xServicePageURL = IDataUtil.getString(xConfig_CUR, "servicePageURL");
          String xImagesFolder = IDataUtil.getString(xConfig_CUR, "imagesFolder");
          // With no pageSize in config, pages default to 1000 rows.
          int xPageSize = IDataUtil.getInt(xConfig_CUR, "pageSize", 1000);
          xConfig_CUR.destroy();

          /** parse input source to build output tree script **/
          IDataCursor xSourceCursor = xSource.getCursor();
          // ScriptBuildingState, BrowsingState and ServiceDetail are non-static inner classes, so
          // they are created through the shared _instance.
          ScriptBuildingState xBuildState = _instance.new ScriptBuildingState(xPageSize);
          xBuildState.scriptHelper = new BSScriptHelper();
          xBuildState.treeObjectName = xObjectName;
          // Node ids: ROOT_ID (-1) is the dTree root, the server node gets -1 + 1 = 0, and service
          // nodes count up from 1.
          int xRootNodeId = ROOT_ID;
          // This buffer is the shared heading, not a copy. The same object is later stored in
          // BrowsingState and prepended to every rendered page.
          StringBuffer xTargetScript = xBuildState.scriptHeading;
  
          // The heading must declare u1, f1 and the tree object before any row, because each
          // service row refers to u1 and f1.
          xBuildState.scriptHelper.renderVariableNameDeclarations(xTargetScript);
          xTargetScript.append("var u1='").append(escapeJavascriptString(xServicePageURL)).append("?id='").append(';').append(xBuildState.EOL);
          xTargetScript.append("var f1='bs_detail';").append(xBuildState.EOL);
          xTargetScript.append(xObjectName).append("=new dTree('").append(escapeJavascriptString(xObjectName)).append("');").append(xBuildState.EOL);
          xTargetScript.append(xObjectName).append(".setImagesFolder('").append(escapeJavascriptString(xImagesFolder)).append("');").append(xBuildState.EOL);
          int xParentNodeId = xRootNodeId;
          xRootNodeId++;
          int xNodeId = xRootNodeId;

          /** rendering single server script for this snapshot **/
          xBuildState.sampleKey = IDataUtil.getString(xSourceCursor, "SampleKey");
          xBuildState.serverName = IDataUtil.getString(xSourceCursor, "ServerName");
          xBuildState.sampleBeginTime = (Date)IDataUtil.get(xSourceCursor, "SampleBeginTime");
          xBuildState.sampleEndTime = (Date)IDataUtil.get(xSourceCursor, "SampleEndTime");
          xTargetScript.append(xObjectName).append(".add(").append(xNodeId).append(',').append(xParentNodeId).append(",'").append(escapeJavascriptString(xBuildState.serverName)).append("','").append(escapeJavascriptString(xServerPageURL)).append("?id=").append(xNodeId).append("','").append(escapeJavascriptString(xBuildState.sampleKey)).append("',f1);").append(xBuildState.EOL);

          /** rendering root services listing **/
          /** these code will be the first service nodes **/
          IData[] xRootInvocations = IDataUtil.getIDataArray(xSourceCursor, "RootInvocations");
          // first page starts right after the server node; without root invocations it holds only
          // the server node
          xBuildState.addPage(xRootNodeId);
          if ((null != xRootInvocations) && (xRootInvocations.length > 0))
          { ServiceDetail xRootNode = newServiceDetail(xRootNodeId);
            generateInvocationListScript(xRootNode, xRootInvocations, xBuildState);
          }
  
          /** render trailing script **/
          StringBuffer xTrailingScript = xBuildState.scriptTrailing;
          xTrailingScript.append(xObjectName).append(".icon.root='images/tree_server.gif';").append(xBuildState.EOL);
          xTrailingScript.append("document.write(").append(xObjectName).append(");").append(xBuildState.EOL);
          xSourceCursor.destroy();
 
          /** store parsing result in browsing state for later retrieval **/
          BrowsingState xBS = _instance.new BrowsingState();
  
          xBS.pageSize = xBuildState.pageSize;
          xBS.pageCount = xBuildState.getPageCount();
          xBS.scriptHeading = xBuildState.scriptHeading;
          xBS.scriptTrailing = xBuildState.scriptTrailing;
          // The build state's Vectors are frozen into arrays once building ends, so the session
          // holds fixed-size arrays.
          xBS.pageTopNodeIds = (Integer[])xBuildState.pageTopNodeIds.toArray(new Integer[0]);
          xBS.serviceNodes = (ServiceDetail[])xBuildState.serviceNodes.toArray(new ServiceDetail[0]);
          xBS.sampleKey = xBuildState.sampleKey;
          xBS.serverName = xBuildState.serverName;
          xBS.sampleBeginTime = xBuildState.sampleBeginTime;
          xBS.sampleEndTime = xBuildState.sampleEndTime;
  
          /** OK, set output **/
          IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, 1).toString());
          setPaging(xPipelineCursor, xBS, 1);
  
          /** Servlet session exists? **/
          Session xSession = Service.getSession();
          // Without a session, the first page is still returned, but later page or detail requests
          // will fail because no BrowsingState is kept.
          if (null != xSession)
          { /** store BrowsingState into session to avoid re-parsing for further page requests **/
            // This replaces any BrowsingState from an earlier snapshot in the same session, so
            // later page and detail requests refer to this snapshot.
            xSession.put(KEY_BROWSINGSTATE, xBS);
          }
        }
      }
    }
    finally
    { xPipelineCursor.destroy();
    }
  }

  /**
   * 
   * @param pipeline IData document containing:
   *  in object dateFormatMask: the mask used for dates formatting
   *  out strings sk: sampleKey equivalent
   *  out strings sn: serverName equivalent
   *  out strings sbt: sampleBeginTime equivalent, formatted according to given mask
   *  out strings set: sampleEndTime equivalent, formatted according to given mask
   */
  public static final void getServerFormattedDetails(IData pipeline) throws ServiceException
  {
    /** get input **/
    IDataCursor xPipelineCursor = pipeline.getCursor();
    try
    { /** Servlet session exists? **/
      Session xSession = Service.getSession();
      if (null == xSession)
        throw new ServiceException("Paging requires a active Session.");

      /** Getting BrowsingState... **/
      BrowsingState xBS = (BrowsingState)xSession.get(KEY_BROWSINGSTATE);
      if (null == xBS)
        throw new ServiceException("BrowsingState object is missing from Session.");
 
      /** format dates **/
      String xDateFormatMask = IDataUtil.getString(xPipelineCursor, "dateFormatMask");
      // A new formatter is created on each call. Its pattern comes from the caller.
      SimpleDateFormat xSDF = new SimpleDateFormat(xDateFormatMask);
 
      IDataUtil.put(xPipelineCursor, "sk", xBS.sampleKey);
      IDataUtil.put(xPipelineCursor, "sn", xBS.serverName);
      IDataUtil.put(xPipelineCursor, "sbt", xSDF.format(xBS.sampleBeginTime));
      IDataUtil.put(xPipelineCursor, "set", xSDF.format(xBS.sampleEndTime));
    }
    finally
    { xPipelineCursor.destroy();
    }
  }
 
  /**
   * 
   * @param pipeline IData document containing:
   *  in string id: service function node detail to return
   *  out strings pn: packageName
   *  out strings cc: callCount, as string
   *  out strings ec: exceptionCount, as string
   *  out strings ac: aggregatedCount, as string
   *  out strings oce: ownElapsedTime, as trimmed time
   *  out strings ocs: ownSpentTime, as trimmed time
   *  out strings wce: withChildrenElapsedTime, as trimmed time
   *  out strings wcs: withChildrenSpentTime, as trimmed time
   *  out strings wcemn: withChildrenElapsedTimeMin, as trimmed time
   *  out strings wcemx: withChildrenElapsedTimeMax, as trimmed time
   *  out strings wcsmn: withChildrenSpentTimeMin, as trimmed time
   *  out strings wcsmx: withChildrenSpentTimeMax, as trimmed time
   *  out strings message: error message
   */
  public static final void getServiceDetails(IData pipeline) throws ServiceException
  {
    /** get input **/
    IDataCursor xPipelineCursor = pipeline.getCursor();
    // The id is read before the try block, and every parse problem is reported through "message"
    // rather than thrown. Only a missing session or BrowsingState throws.
    String xIdStr = IDataUtil.getString(xPipelineCursor, "id");
    try
    { /** parse and check id **/
      String xErrMsg = null;
      int xId = 0;

      if (null != xIdStr)
      { xIdStr = xIdStr.trim();
        // Blank input is trimmed before parsing, so "  " is reported as an invalid id, not a
        // missing one.
        if (xIdStr.length() > 0)
        { try
          { xId = Integer.parseInt(xIdStr);
          }
          catch (NumberFormatException nfe)
          { xErrMsg = "Invalid 'id' value: '"+xIdStr+"'.";
          }
        }
        else
        { xErrMsg = "Invalid 'id' value: '"+xIdStr+"'.";
        }
      }
      else
      { xErrMsg = "Missing mandatory parameter: 'id'.";
      }

      if (null == xErrMsg)
      { /** Servlet session exists? **/
        Session xSession = Service.getSession();
        if (null == xSession)
          throw new ServiceException("Paging requires a active Session.");

        /** Getting BrowsingState... **/
        BrowsingState xBS = (BrowsingState)xSession.get(KEY_BROWSINGSTATE);
        if (null == xBS)
          throw new ServiceException("BrowsingState object is missing from Session.");
 
        // Valid ids run from 1 to the number of service nodes. Ids 0 and -1 are the server and
        // root nodes, which have no service details.
        if ((xId >= 1) && (xId <= xBS.serviceNodes.length))
        { ServiceDetail xSD = xBS.serviceNodes[xId - 1];
          IDataUtil.put(xPipelineCursor, "pn", xSD.packageName);
          IDataUtil.put(xPipelineCursor, "cc", ""+xSD.callCount);
          IDataUtil.put(xPipelineCursor, "ec", ""+xSD.exceptionCount);
          IDataUtil.put(xPipelineCursor, "ac", ""+xSD.aggregatedCount);
          IDataUtil.put(xPipelineCursor, "oce", ValueHelper.getTrimmedTime(new Time(xSD.ownElapsedTime)));
          // The CPU figures are in nanoseconds while Time takes milliseconds. For example,
          // 2,500,000 ns / 1E06 = 2.5, which rounds to 3 ms.
          IDataUtil.put(xPipelineCursor, "ocs", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.ownSpentTime / 1E06))));
          IDataUtil.put(xPipelineCursor, "wce", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTime)));
          IDataUtil.put(xPipelineCursor, "wcs", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTime / 1E06))));
          // The min/max outputs are left out entirely when the snapshot had no min/max data, not
          // set to zero.
          if (xSD.hasWithChildrenMinMax)
          { IDataUtil.put(xPipelineCursor, "wcemn", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMin)));
            IDataUtil.put(xPipelineCursor, "wcemx", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMax)));
            IDataUtil.put(xPipelineCursor, "wcsmn", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTimeMin / 1E06))));
            IDataUtil.put(xPipelineCursor, "wcsmx", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTimeMax / 1E06))));
          }
        }
        else
        { xErrMsg = "'id' out of range: '"+xId+"'.";
        }
      }

      /** set message if error occured **/
      if (null != xErrMsg)
        IDataUtil.put(xPipelineCursor, "message", xErrMsg);
    }
    finally
    { xPipelineCursor.destroy();
    }
  }

  /**
   * Sets paging information of the given page into the pipeline
   */
  private static void setPaging(IDataCursor pipeline, BrowsingState state, int pageNumber)
  {
    IDataUtil.put(pipeline, "pageCount", ""+state.pageCount);
    IDataUtil.put(pipeline, "pageNumber", ""+pageNumber);
    // isPaging is true only when there are at least two pages.
    IDataUtil.put(pipeline, "isPaging", new Boolean(state.pageCount > 1));
    IDataUtil.put(pipeline, "hasPreviousPage", new Boolean(pageNumber > 1));
    IDataUtil.put(pipeline, "hasNextPage", new Boolean(pageNumber < state.pageCount));
  }

  /**
   * Renders the script of the given page: heading, page rows, trailing
   */
  private static StringBuffer renderPageScript(BrowsingState state, int pageNumber)
  {
    StringBuffer xTargetScript = new StringBuffer();
    // Page tops hold node ids, and service node ids start at 1 while serviceNodes starts at index
    // 0, so id N is at index N-1. For example, page tops {1, 1002} give page 1 indexes 0 to 1000
    // and page 2 indexes 1001 onwards.
    int xStartingIndex = state.pageTopNodeIds[pageNumber - 1].intValue() - 1;
    int xBreakIndex = state.serviceNodes.length;

    // Only the last page runs to the end of serviceNodes. Every other page stops just before the
    // next page's top node.
    if (pageNumber < state.pageCount)
      xBreakIndex = state.pageTopNodeIds[pageNumber].intValue() - 1;

    /** render page script using template and pointers **/
    xTargetScript.append(state.scriptHeading);
    for (int xIdx = xStartingIndex; xIdx < xBreakIndex; xIdx++)
      xTargetScript.append(state.serviceNodes[xIdx].scriptRow);
    xTargetScript.append(state.scriptTrailing);

    return xTargetScript;
  }
 
  /**
   * Renders the rows of a list of invocations, returns the last used node id
   */
  private static int generateInvocationListScript(ServiceDetail parentNode, IData[] source, ScriptBuildingState buildingState)
  { int xRunningId = parentNode.nodeId;
    int xPageStart = parentNode.nodeId;

    for (int xIdx = 0; xIdx < source.length; xIdx++)
    { if (null != source[xIdx])
      { /** render in current page **/
        // close current page if page size reached
        if ((xRunningId - xPageStart) > buildingState.pageSize)
          xPageStart = buildingState.addPage(xRunningId);

        // render invocation (may add several lines if recursing)
        xRunningId = generateInvocationScript(parentNode, xRunningId, source[xIdx], buildingState);
      }
    }
    return xRunningId;
  }
 
  /**
   * Renders the row of an invocation and of its children, returns the last used node id
   */
  private static int generateInvocationScript(ServiceDetail parentNode, int runningId, IData source, ScriptBuildingState buildingState)
  { int xRunningId = runningId;

    /** increment running NodeId **/
    xRunningId++;
    ServiceDetail xServiceNode = newServiceDetail(xRunningId);
    IDataCursor xInvocation_CUR = source.getCursor();
    xServiceNode.packageName = IDataUtil.getString(xInvocation_CUR, "PackageName");
    xServiceNode.serviceName = IDataUtil.getString(xInvocation_CUR, "ServiceName");
    // These counters and times are required. A missing key yields null, and calling longValue on
    // it throws NullPointerException.
    xServiceNode.callCount = ((Long)IDataUtil.get(xInvocation_CUR, "CallCount")).longValue();
    xServiceNode.exceptionCount = ((Long)IDataUtil.get(xInvocation_CUR, "ExceptionCount")).longValue();
    xServiceNode.ownElapsedTime = ((Long)IDataUtil.get(xInvocation_CUR, "OwnElapsedMillis")).longValue();
    xServiceNode.ownSpentTime = ((Long)IDataUtil.get(xInvocation_CUR, "OwnCPUNanos")).longValue();
    xServiceNode.withChildrenElapsedTime = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillis")).longValue();
    xServiceNode.withChildrenSpentTime = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanos")).longValue();
    xServiceNode.isUnlicensed = IDataUtil.getBoolean(xInvocation_CUR, "IsUnlicensed");
    // Only the elapsed-min key decides whether min/max exist. Once it is present, the other three
    // keys are read as required Long values.
    xServiceNode.hasWithChildrenMinMax = (null != IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin"));
    if (xServiceNode.hasWithChildrenMinMax)
    { xServiceNode.withChildrenElapsedTimeMin = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin")).longValue();
      xServiceNode.withChildrenElapsedTimeMax = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMax")).longValue();
      xServiceNode.withChildrenSpentTimeMin = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMin")).longValue();
      xServiceNode.withChildrenSpentTimeMax = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMax")).longValue();
    }
    // aggregatedCount is read only for unlicensed invocations. For all others it stays 0.
    if (xServiceNode.isUnlicensed)
      xServiceNode.aggregatedCount=((Long)IDataUtil.get(xInvocation_CUR, "AggregatedCount")).longValue();
    IData[] xChildInvocations = IDataUtil.getIDataArray(xInvocation_CUR, "ChildInvocations");

    /** format string values **/
    String xNodeIconVar = buildingState.scriptHelper.getIconVariableName(xServiceNode.serviceName, xServiceNode.isUnlicensed);
    String xElapsedTime4Display = ValueHelper.getTrimmedTime(new Time(xServiceNode.withChildrenElapsedTime));
    // The tooltip is built with its own single quotes, so the row appends it as a finished
    // Javascript literal.
    StringBuffer xTooltip = new StringBuffer("'Called ").append(xServiceNode.callCount).append(" time");
    // Any count other than 1, including 0, gets the plural: "Called 1 time" but "Called 0 times".
    if (xServiceNode.callCount != 1L)
      xTooltip.append('s');
    xTooltip.append(", taking ").append(xElapsedTime4Display).append('\'');

    /** build overlay according to state **/
    BSScriptHelper.OverlayState xOS = buildingState.scriptHelper.getOverlayState();
    String xCallingServiceName = null;
    // A parent id of 0 means the server node, so only first-level invocations are checked for a
    // calling service.
    if (parentNode.nodeId == SERVERNODE_ID)
      xCallingServiceName = IDataUtil.getString(xInvocation_CUR, "CallingServiceName");
    xInvocation_CUR.destroy();
    // The overlay state object comes from the shared helper. Both flags are set for every node so
    // no value carries over from the previous row.
    xOS.setFalseRoot(xCallingServiceName != null);
    xOS.setWithExceptions(xServiceNode.exceptionCount > 0);

    /** build row **/
    xServiceNode.scriptRow
      .append(buildingState.treeObjectName).append(".add(")
      .append(xRunningId).append(",").append(parentNode.nodeId).append(",'").append(escapeJavascriptString(xServiceNode.serviceName)).append("',u1+").append(xRunningId).append(",").append(xTooltip).append(",f1,")
      .append(xNodeIconVar).append(',').append(xNodeIconVar).append(", ").append(buildingState.scriptHelper.getOverlayArrayVariableName(xOS.getOverlayState()))
      .append(");")
      .append(buildingState.EOL);
    buildingState.serviceNodes.add(xServiceNode);
    parentNode.addChildId(xRunningId);

    /** recursive call child invocations **/
    if ((null != xChildInvocations) && (xChildInvocations.length > 0))
    { /** render child invocations **/
      // The returned id is the last one used anywhere in the child subtree, so the next sibling
      // continues after all of this node's descendants.
      xRunningId = generateInvocationListScript(xServiceNode, xChildInvocations, buildingState);
    }

    return xRunningId;
  }

  /**
   * Wrapper for simpler generation of service details script code from service detail informations 
   */
  private static ServiceDetail newServiceDetail(int id)
  { return _instance.new ServiceDetail(id); }

  /**
   * Escapes a value for use inside a single or double quoted Javascript string literal
   */
  private static String escapeJavascriptString(String value)
  { if (null == value)
      return null;
    StringBuffer xResult = new StringBuffer(value.length());
    for (int xIdx = 0; xIdx < value.length(); xIdx++)
    { char xChar = value.charAt(xIdx);
      if ((xChar < 0x20) || (xChar == '\\') || (xChar == '\'') || (xChar == '"') || (xChar == '<') || (xChar == '>') || (xChar == '&') || (xChar == '\u2028') || (xChar == '\u2029'))
      { String xHex = Integer.toHexString(xChar);
        xResult.append("\\u");
        // toHexString does not pad, so zeros are added to reach four digits. For example, "a"
        // becomes "000a".
        for (int xPad = xHex.length(); xPad < 4; xPad++)
          xResult.append('0');
        xResult.append(xHex);
      }
      else
        xResult.append(xChar);
    }
    return xResult.toString();
  }
  
  /**
   * Internal class for buffering script generation informations
   */
  private class ScriptBuildingState
  {
    /**
     * topNodeId is never read by the shown code. Page tops are held in pageTopNodeIds.
     */
    public int topNodeId = 0;
    public int pageSize = 1000;
    public StringBuffer scriptHeading = new StringBuffer();
    public StringBuffer scriptTrailing = new StringBuffer();
    public Vector serviceNodes = new Vector();
    public Vector pageTopNodeIds = new Vector();
    public String sampleKey = null;
    public String serverName = null;
    public Date sampleBeginTime = null;
    public Date sampleEndTime = null;
    public String treeObjectName = null;
    public BSScriptHelper scriptHelper = null;
    public String EOL = BSScriptHelper.EOL;

    public ScriptBuildingState(int pageSize)
    { this.pageSize = pageSize;
    }

    /**
     * register next pageTopId from runningId and returns it
     */
    public int addPage(int runningId)
    { pageTopNodeIds.add(new Integer(++runningId));
      return runningId;
    }

    /**
     * returns page count from pageTopId registering
     */
    public int getPageCount()
    { return pageTopNodeIds.size();
    }
  }

  /**
   * Internal class that holds all informations required by backing the user navigation among detail service script pages
   */
  private class BrowsingState
  { public int pageSize = 1000;
    public int pageCount = 1;
    public StringBuffer scriptHeading = new StringBuffer();
    public StringBuffer scriptTrailing = new StringBuffer();
    public String sampleKey = null;
    public String serverName = null;
    public Date sampleBeginTime = null;
    public Date sampleEndTime = null;
    public ServiceDetail[] serviceNodes = null;
    public Integer[] pageTopNodeIds = null;
  }

  /**
   * Internal class for buffering service node informations, used when generating script
   */
  private class ServiceDetail
  { public int nodeId = 0;
    public String packageName = null;
    public String serviceName = null;
    public long callCount = 0;
    public long exceptionCount = 0;
    public long ownElapsedTime = 0;
    public long ownSpentTime = 0;
    public long withChildrenElapsedTimeMin = 0;
    public long withChildrenElapsedTimeMax = 0;
    public long withChildrenSpentTimeMin = 0;
    public long withChildrenSpentTimeMax = 0;
    public long withChildrenElapsedTime = 0;
    public long withChildrenSpentTime = 0;
    public long aggregatedCount = 0;
    public boolean hasWithChildrenMinMax = false;
    public boolean isUnlicensed = false;
    /**
     * The child list is created on the first addChildId, so a leaf node keeps null here.
     */
    public Vector childrenIdList = null;
    public StringBuffer scriptRow = new StringBuffer();

    public ServiceDetail(int id)
    { nodeId = id;
    }

    public void addChildId(int id)
    { if (null == childrenIdList)
        childrenIdList = new Vector();
      childrenIdList.add(new Integer(id));
    }
  }

  /**
   * Id of false root node, parent of the server node
   */
  private static final int ROOT_ID = -1;

  /**
   * Id of server node, parent of the first level service nodes
   */
  private static final int SERVERNODE_ID = 0;

  private static final String KEY_BROWSINGSTATE = "BrowsingState"; 
}
