/*
 * Builds a paged JavaScript tree script for the dTree library from a profiler snapshot of running
 * threads, and serves details for single nodes of that tree. A generateTreeScript call without a
 * page number walks each thread and its nested invocations depth first. It numbers nodes
 * consecutively from 1 and stores each node's metrics and script row in a ServiceDetail. It then
 * splits the rows into pages, returns page 1 and keeps a BrowsingState snapshot in the session.
 * Later paged generateTreeScript calls, getServiceDetails and getServerFormattedDetails read only
 * that session snapshot, so they work only after a non-paged call in the same session.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.wm.is.profiler.ui.BRSScriptHelper;
import com.oblano.wm.is.profiler.ui.ValueHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Holds three static service entry points and their helpers; the nested classes are non-static
 * inner classes, so every instance is created through the shared _instance as its enclosing
 * object.
 */
public final class browseRunningServices {

    //--------------------------------------------------------------------------
    //  Nested Classes
    //--------------------------------------------------------------------------
    private class ScriptBuildingState {
        public int topNodeId = 0;
        /**
         * Node id of the thread currently being walked; generateInvocationScript compares a
         * parent's id with it to find a thread's root invocation, which is the only invocation
         * whose CallingServiceName is read.
         */
        public int currentThreadNodeId = SERVERNODE_ID;
        /**
         * Node count threshold for a page; a new page starts only when the running id is more than
         * this many ids past the current page start, checked between siblings.
         */
        public int pageSize = 1000;
        /**
         * Heading and trailing are rendered once and then wrapped around the rows of every page,
         * so each page repeats the variable declarations, the tree setup and the server node.
         */
        public StringBuffer scriptHeading = new StringBuffer();
        public StringBuffer scriptTrailing = new StringBuffer();
        /**
         * ServiceDetail objects in ascending node id order, so the element at index k has node id
         * k + 1; renderPageScript and getServiceDetails both index by id - 1 and rely on this.
         */
        public Vector serviceNodes = new Vector();
        /**
         * First node id of each page, in ascending order; element 0 is always 1.
         */
        public Vector pageTopNodeIds = new Vector();
        public String sampleKey = null;
        public String serverName = null;
        public Date sampleBeginTime = null;
        public Date sampleEndTime = null;
        
        public String treeObjectName = null;
        public BRSScriptHelper scriptHelper = null;
        /**
         * Line terminator appended after every script statement, taken from the helper so all rows
         * end the same way.
         */
        public String EOL = BRSScriptHelper.EOL;

        public ScriptBuildingState(int pageSize) {
            this.pageSize = pageSize;
        }
        /**
         * Records runningId + 1 as the first id of a new page and returns it as the new page
         * start; for example, addPage(0) records 1 and returns 1.
         */
        public int addPage(int runningId) {
            pageTopNodeIds.add(new Integer(++runningId));
            return runningId;
        }
        public int getPageCount() {
            return pageTopNodeIds.size();
        }
    }    //  Inner class ScriptBuildingState
    /**
     * Snapshot of a finished build, with lists turned into arrays, kept in the session under
     * KEY_BROWSINGSTATE so that later calls can render other pages and node details without the
     * source data.
     */
    private class BrowsingState {
        public int pageSize = 1000;
        /**
         * Defaults to 1, which matches the single page every build records before any threads are
         * read.
         */
        public int pageCount = 1;
        public StringBuffer scriptHeading = new StringBuffer();
        public StringBuffer scriptTrailing = new StringBuffer();
        public String sampleKey = null;
        public String serverName = null;
        public Date sampleBeginTime = null;
        public Date sampleEndTime = null;
        /**
         * Index k holds node id k + 1, thread nodes included.
         */
        public ServiceDetail[] serviceNodes = null;
        public Integer[] pageTopNodeIds = null;
    }    //  Inner class BrowsingState
    private class ServiceDetail {
        public int nodeId = 0;
        public String packageName = null;
        public String serviceName = null;
        public long callCount = 0;
        public long exceptionCount = 0;
        /**
         * Elapsed times are in milliseconds, while the spent (CPU) times are in nanoseconds and
         * are converted to milliseconds only when they are displayed.
         */
        public long ownElapsedTime = 0;
        public long ownSpentTime = 0;
        /**
         * These four min/max values are filled only when hasWithChildrenMinMax is true and
         * otherwise stay 0.
         */
        public long withChildrenElapsedTimeMin = 0;
        public long withChildrenElapsedTimeMax = 0;
        public long withChildrenSpentTimeMin = 0;
        public long withChildrenSpentTimeMax = 0;
        public long withChildrenElapsedTime = 0;
        public long withChildrenSpentTime = 0;
        /**
         * Read only for unlicensed invocations; otherwise it stays 0.
         */
        public long aggregatedCount = 0;
        /**
         * Milliseconds of the running instance, left at 0 when the source has no
         * RunningElapsedMillis.
         */
        public long runningInstanceElapsedTime = 0;
        public boolean hasWithChildrenMinMax = false;
        public boolean isUnlicensed = false;
        public boolean isOnStack = false;
        public boolean isAtTopOfStack = false;
        public Vector childrenIdList = null;
        /**
         * The complete dTree add statement for this node, built once during generation and copied
         * verbatim into every rendering of its page.
         */
        public StringBuffer scriptRow = new StringBuffer();

        public ServiceDetail(int id) {
            nodeId = id;
        }

        public void addChildId(int id) {
            if(null == childrenIdList)
                childrenIdList = new Vector();
            childrenIdList.add(new Integer(id));
        }
    }    //  Inner class ServiceDetail

    //--------------------------------------------------------------------------
    //  Statics, Fields, Properties & Accessors
    //--------------------------------------------------------------------------
    private static final int ROOT_ID = -1;
    /**
     * The server node always gets id 0 and hangs under ROOT_ID (-1); each thread node uses
     * SERVERNODE_ID as its parent.
     */
    private static final int SERVERNODE_ID = 0;

    /**
     * Session key under which generateTreeScript stores the BrowsingState that all other service
     * methods read.
     */
    private static final String KEY_BROWSINGSTATE = "BrowsingState";

    /**
     * Enclosing instance needed to create the non-static inner classes from static methods.
     */
    static final browseRunningServices _instance = new browseRunningServices();
    static browseRunningServices _newInstance() {
        return new browseRunningServices();
    }
    static browseRunningServices _cast(Object o) {
        return (browseRunningServices) o;
    }

    //--------------------------------------------------------------------------
    //  Service Methods
    //--------------------------------------------------------------------------
    public static final void generateTreeScript (com.wm.data.IData pipeline)
            throws ServiceException {
        // Works in two modes: with pageNumber it re-renders one page from the session state, and
        // without it, it builds a new tree from source and config, returns page 1 and stores the
        // state.
        IDataCursor xPipelineCursor =
                pipeline.getCursor();
        // The pipeline value must be an Integer; a value of another type makes the cast throw, and
        // the catch below turns that into a ServiceException.
        Integer xPageNumber = (Integer) IDataUtil.get(xPipelineCursor, "pageNumber");
        try {
            if(null != xPageNumber) {
                Session xSession = 
                        Service.getSession();
                if(null == xSession)
                    throw new ServiceException("Paging requires a active Session.");
                BrowsingState xBS = (BrowsingState) xSession.get(KEY_BROWSINGSTATE);
                if(null == xBS)
                    throw new ServiceException("BrowsingState object is missing from Session.");
                int xTargetPage = xPageNumber.intValue();
                // Pages are numbered from 1; with pageCount 3, only 1, 2 and 3 pass.
                if (!(xTargetPage >= 1 && xTargetPage <= xBS.pageCount))
                    throw new ServiceException("Invalid page number: " + xTargetPage);
                IDataUtil.put(xPipelineCursor, "script",
                        renderPageScript(xBS, xTargetPage).toString());
                setPaging(xPipelineCursor, xBS, xTargetPage);
            }
            else{
                IData xSource =
                        IDataUtil.getIData(xPipelineCursor, "source");
                IData xConfig =
                        IDataUtil.getIData(xPipelineCursor, "config");
                // If source or config is missing, nothing is written to the pipeline and the
                // session state is left unchanged.
                if((null != xSource) && (null != xConfig)) {
                    IDataCursor xConfig_CUR =
                            xConfig.getCursor();
                    String xObjectName =
                            IDataUtil.getString(xConfig_CUR, "objectName");
                    String xServerPageURL =
                            IDataUtil.getString(xConfig_CUR, "serverPageURL");
                    String xServicePageURL =
                            IDataUtil.getString(xConfig_CUR, "servicePageURL");
                    String xImagesFolder =
                            IDataUtil.getString(xConfig_CUR, "imagesFolder");
                    // A missing pageSize in config falls back to 1000 nodes per page.
                    int xPageSize =
                            IDataUtil.getInt(xConfig_CUR, "pageSize", 1000); // Default to 1000.
                    xConfig_CUR.destroy();
                    IDataCursor xSourceCursor =
                            xSource.getCursor();
                    ScriptBuildingState xBuildState =
                            _instance.new ScriptBuildingState(xPageSize);
                    xBuildState.scriptHelper = new BRSScriptHelper();
                    xBuildState.treeObjectName = xObjectName;
                    int xRootNodeId = ROOT_ID;
                    // Everything up to the server node goes into the shared heading, which every
                    // page repeats.
                    StringBuffer xTargetScript = xBuildState.scriptHeading;
                    xBuildState.scriptHelper.renderVariableNameDeclarations(xTargetScript);
                    // Produces var u1='<servicePageURL>?id='; service nodes later use u1+<id> as
                    // their link, so the detail page receives the node id that getServiceDetails
                    // expects.
                    xTargetScript.append("var u1='").append(xServicePageURL).append("?id='").append(';').append(xBuildState.EOL);
                    // f1 is placed in the target position of every add call the script emits.
                    xTargetScript.append("var f1='bs_detail';").append(xBuildState.EOL);
                    xTargetScript.append(xObjectName).append("=new dTree('").append(xObjectName).append("');").append(xBuildState.EOL);
                    xTargetScript.append(xObjectName).append(".setImagesFolder('").append(xImagesFolder).append("');").append(xBuildState.EOL);
                    int xParentNodeId = xRootNodeId;
                    // Pre-increment moves xRootNodeId from -1 to 0, so the server node gets id 0
                    // with parent -1, and xRootNodeId stays 0 for the rest of the build.
                    int xNodeId = ++xRootNodeId;
                    xBuildState.sampleKey = IDataUtil.getString(xSourceCursor, "SampleKey");
                    xBuildState.serverName = IDataUtil.getString(xSourceCursor, "ServerName");
                    xBuildState.sampleBeginTime = (Date) IDataUtil.get(xSourceCursor, "SampleBeginTime");
                    xBuildState.sampleEndTime = (Date) IDataUtil.get(xSourceCursor, "SampleEndTime");
                    // The server node row is written into the heading rather than into
                    // serviceNodes, so it appears on every page and is not reachable through
                    // getServiceDetails.
                    xTargetScript.append(xObjectName)
                                .append(".add(")
                                    .append(xNodeId)
                                    .append(',').append(xParentNodeId)
                                    .append(",'").append(xBuildState.serverName).append("'")
                                    .append(",'").append(xServerPageURL).append("?id=").append(xNodeId).append("'")
                                    .append(",'").append(xBuildState.sampleKey).append("'")
                                    .append(",f1")
                                .append(");")
                                .append(xBuildState.EOL);
                    IData[] xRunningThreads =
                            IDataUtil.getIDataArray(xSourceCursor, "RunningThreads");
                    // xRootNodeId is 0 here, so the first page starts at id 1, the first
                    // thread node. With no running threads it holds only the server node.
                    int xPageStart = xBuildState.addPage(xRootNodeId); // First page starts at the first thread node
                    // With no threads, serviceNodes stays empty and page 1 renders only the
                    // heading and trailing.
                    if((null != xRunningThreads) && (xRunningThreads.length > 0)) {
                        newServiceDetail(xRootNodeId); // Dummy for ROOT service
                        // Ids are handed out by pre-increment, so the first thread node gets id 1,
                        // which matches the first page start.
                        int xRunningId = xRootNodeId;
                        for(int xIdx = 0; xIdx < xRunningThreads.length; xIdx++) {
                            if(null != xRunningThreads[xIdx]) {
                                // A new page starts between threads once the page is full.
                                if ((xRunningId - xPageStart) > xBuildState.pageSize)
                                    xPageStart = xBuildState.addPage(xRunningId);
                                IDataCursor xRunningThread_CUR =
                                        xRunningThreads[xIdx].getCursor();
                                String xThreadName =
                                        IDataUtil.getString(xRunningThread_CUR, "Name");
                                IData xRootInvocation =
                                        IDataUtil.getIData(xRunningThread_CUR, "RootInvocation");
                                // Wrapping the single root invocation in an array lets the list
                                // walker handle it; a null RootInvocation is skipped there,
                                // leaving a thread node with no children.
                                IData[] xRootInvocations = new IData[1];
                                xRootInvocations[0] = xRootInvocation;
                                // Create the tree node for the thread
                                xRunningId++;
                                // The thread node takes the next id and is added to serviceNodes
                                // before its invocations, which keeps list position and node id in
                                // step.
                                ServiceDetail xThreadNode = newServiceDetail(xRunningId);
                                // Thread rows have an empty link and title and use the thread icon
                                // for both the closed and open state.
                                xThreadNode.scriptRow.append(xBuildState.treeObjectName).append(".add(")
                                        .append(xThreadNode.nodeId).append(",").append(SERVERNODE_ID).append(",'").append(xThreadName).append("','','',f1,")
                                        .append(xBuildState.scriptHelper.getThreadIconVarName()).append(',').append(xBuildState.scriptHelper.getThreadIconVarName())
                                    .append(");").append(xBuildState.EOL);
                                xBuildState.serviceNodes.add(xThreadNode);
                                // Track the current thread-id!
                                xBuildState.currentThreadNodeId = xThreadNode.nodeId;
                                // The walker returns the highest id it allocated in this thread's
                                // subtree, so the next thread continues numbering after it.
                                xRunningId = generateInvocationListScript(xThreadNode, xRootInvocations, xBuildState);
                                xRunningThread_CUR.destroy();
                            }
                        }
                    }
                    StringBuffer xTrailingScript = xBuildState.scriptTrailing;
                    // Trailing script sets the root icon and writes the tree into the page; like
                    // the heading, it is appended to every page.
                    xTrailingScript.append(xObjectName).append(".icon.root='").append("images/tree_server.gif'").append(';').append(xBuildState.EOL);
                    xTrailingScript.append("document.write(").append(xObjectName).append(");").append(xBuildState.EOL);
                    xSourceCursor.destroy();
                    BrowsingState xBS = _instance.new BrowsingState();
                    xBS.pageSize = xBuildState.pageSize;
                    xBS.pageCount = xBuildState.getPageCount();
                    xBS.scriptHeading = xBuildState.scriptHeading;
                    xBS.scriptTrailing = xBuildState.scriptTrailing;
                    // Converting to typed arrays fixes the page starts and node order of this
                    // build for all later paged requests.
                    xBS.pageTopNodeIds = (Integer[]) xBuildState.pageTopNodeIds.toArray(new Integer[0]);
                    xBS.serviceNodes = (ServiceDetail[]) xBuildState.serviceNodes.toArray(new ServiceDetail[0]);
                    xBS.sampleKey = xBuildState.sampleKey;
                    xBS.serverName = xBuildState.serverName;
                    xBS.sampleBeginTime = xBuildState.sampleBeginTime;
                    xBS.sampleEndTime = xBuildState.sampleEndTime;
                    // The first response always shows page 1 and reports pageCount, so a client
                    // can request the other pages next.
                    IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, 1).toString());
                    setPaging(xPipelineCursor, xBS, 1);
                    Session xSession = 
                            Service.getSession();
                    // Without a session the script is still returned, but later paging and detail
                    // calls fail because no state was stored.
                    if(null != xSession)
                        xSession.put(KEY_BROWSINGSTATE, xBS);
                }
            }
        }
        catch(Exception exn) {
            // Every failure, including the ServiceExceptions thrown above and unboxing errors from
            // missing counters, leaves wrapped in a new ServiceException.
            throw new ServiceException(exn);		
        }
        finally {
            // The pipeline cursor is destroyed on both success and failure.
            xPipelineCursor.destroy();
        }
    }

    public static final void getServerFormattedDetails (com.wm.data.IData pipeline)
            throws ServiceException {
        // Returns the sample key, server name and the sample begin and end times, formatted with
        // the caller's mask, from the state stored by the last tree build.
        IDataCursor xPipelineCursor =
                pipeline.getCursor();
        try {
            Session xSession = 
                    Service.getSession();
            if(null == xSession)
                throw new ServiceException("Paging requires a active Session.");
            BrowsingState xBS = (BrowsingState) xSession.get(KEY_BROWSINGSTATE);
            if(null == xBS)
                throw new ServiceException("BrowsingState object is missing from Session.");
            String xDateFormatMask =
                    IDataUtil.getString(xPipelineCursor, "dateFormatMask");
            // The mask uses SimpleDateFormat pattern syntax, and the same formatter is used for
            // both timestamps.
            SimpleDateFormat xSDF = new SimpleDateFormat(xDateFormatMask);
            IDataUtil.put(xPipelineCursor, "sk", xBS.sampleKey);
            IDataUtil.put(xPipelineCursor, "sn", xBS.serverName);
            IDataUtil.put(xPipelineCursor, "sbt", xSDF.format(xBS.sampleBeginTime));
            IDataUtil.put(xPipelineCursor, "set", xSDF.format(xBS.sampleEndTime));
        }
        finally {
            xPipelineCursor.destroy();
        }
    }

    public static final void getServiceDetails (com.wm.data.IData pipeline)
            throws ServiceException {
        IDataCursor xPipelineCursor =
                pipeline.getCursor();
        // The id is read as a string because it arrives as the u1+<id> link parameter of a tree
        // node.
        String xIdStr = IDataUtil.getString(xPipelineCursor, "id");
        try {
            String xErrMsg = null;
            int xId = 0;
            // Input problems are reported through the message output rather than thrown: a missing
            // id, a blank id (trimmed to empty) and non-numeric text such as 'abc' each produce a
            // message.
            if(null != xIdStr) {
                xIdStr = xIdStr.trim();
                if(xIdStr.length() > 0) {
                    try {
                        xId = Integer.parseInt(xIdStr);
                    }
                    catch(NumberFormatException nfe) {
                        xErrMsg = "Invalid 'id' value: '" + xIdStr + "'.";
                    }
                }
                else
                    xErrMsg = "Invalid 'id' value: '" + xIdStr + "'.";
            }
            else
                xErrMsg = "Missing mandatory parameter: 'id'.";
            // Only a parsed id reaches the session lookup; a missing session or state still
            // throws.
            if(null == xErrMsg) {
                Session xSession = 
                        Service.getSession();
                if(null == xSession)
                    throw new ServiceException("Paging requires a active Session.");
                BrowsingState xBS = (BrowsingState) xSession.get(KEY_BROWSINGSTATE);
                if(null == xBS)
                    throw new ServiceException("BrowsingState object is missing from Session.");
                // Valid ids run from 1 to the node count; id 0, the server node, is out of range.
                // A thread node id passes, but a thread ServiceDetail holds no service data, so it
                // yields a null package and zero counts.
                if(xId >= 1 && xId <= xBS.serviceNodes.length) {
                    ServiceDetail xSD = xBS.serviceNodes[xId - 1];
                    IDataUtil.put(xPipelineCursor, "pn", xSD.packageName);
                    // Counts are written as strings, built by concatenating with an empty string.
                    IDataUtil.put(xPipelineCursor, "cc", "" + xSD.callCount);
                    IDataUtil.put(xPipelineCursor, "ec", "" + xSD.exceptionCount);
                    IDataUtil.put(xPipelineCursor, "ac", "" + xSD.aggregatedCount);
                    // Elapsed values are already milliseconds and go to Time unchanged.
                    IDataUtil.put(xPipelineCursor, "oce", ValueHelper.getTrimmedTime(new Time(xSD.ownElapsedTime)));
                    // CPU nanoseconds are divided by 1E6 and rounded to whole milliseconds; for
                    // example, 2,500,000 ns becomes 2.5 and rounds to 3.
                    IDataUtil.put(xPipelineCursor, "ocs", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.ownSpentTime / 1E6))));
                    IDataUtil.put(xPipelineCursor, "wce", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTime)));
                    IDataUtil.put(xPipelineCursor, "wcs", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTime / 1E6))));
                    // The min/max outputs appear only when the source invocation carried them.
                    if(xSD.hasWithChildrenMinMax) {
                        IDataUtil.put(xPipelineCursor, "wcemn", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMin)));
                        IDataUtil.put(xPipelineCursor, "wcemx", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMax)));
                        IDataUtil.put(xPipelineCursor, "wcsmn", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTimeMin / 1E6))));
                        IDataUtil.put(xPipelineCursor, "wcsmx", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTimeMax / 1E6))));
                    }
                    // The running elapsed time is output only for invocations that are still on
                    // the stack.
                    if(xSD.isOnStack) {
                        IDataUtil.put(xPipelineCursor, "re", ValueHelper.getTrimmedTime(new Time(xSD.runningInstanceElapsedTime)));
                    }
                }
                else
                    xErrMsg = "'id' out of range: '" + xId + "'.";
            }
            // Exactly one outcome is written: either the detail fields or a message.
            if(null != xErrMsg)
                IDataUtil.put(xPipelineCursor, "message", xErrMsg);
        }
        finally {
            xPipelineCursor.destroy();
        }
    }

    //  Local methods
    private static void setPaging(com.wm.data.IDataCursor pipeline,
            BrowsingState state, int pageNumber) {
        // Both values are written as strings, and pageNumber overwrites the Integer the caller
        // passed in.
        IDataUtil.put(pipeline, "pageCount",
                "" + state.pageCount);
        IDataUtil.put(pipeline, "pageNumber",
                "" + pageNumber);
    }
    /**
     * Rows for a page are those from its own first id up to the id just before the next page's
     * first id; the last page runs to the end. With page starts [1, 5] and 7 nodes, page 1 renders
     * indices 0 to 3 (ids 1 to 4) and page 2 renders indices 4 to 6 (ids 5 to 7).
     */
    private static StringBuffer renderPageScript(BrowsingState state, int pageNumber) {
        StringBuffer xTargetScript = new StringBuffer();
        // The page start is a node id, and subtracting 1 turns it into an index into serviceNodes.
        int xStartingIndex = state.pageTopNodeIds[pageNumber - 1].intValue() - 1;
        int xBreakIndex = state.serviceNodes.length;
        if(pageNumber < state.pageCount)
            xBreakIndex = state.pageTopNodeIds[pageNumber].intValue() - 1;
        xTargetScript.append(state.scriptHeading);
        for(int xIdx = xStartingIndex; xIdx < xBreakIndex; xIdx++) {
            xTargetScript.append(state.serviceNodes[xIdx].scriptRow);
        }
        xTargetScript.append(state.scriptTrailing);
        return xTargetScript;
    }
    /**
     * Walks sibling invocations under one parent and returns the last id used; each sibling's
     * whole subtree is numbered before the next sibling.
     */
    private static int generateInvocationListScript(ServiceDetail parentNode,
            IData[] source, ScriptBuildingState buildingState) {
        int xRunningId = parentNode.nodeId;
        // Page starts are measured from the parent's own id at each level, so a page break can
        // fall only between siblings, never inside a subtree.
        int xPageStart = parentNode.nodeId;
        for (int xIdx = 0; xIdx < source.length; xIdx++) {
            if(null != source[xIdx]) {
                // For example, with pageSize 2 and a parent id of 1, a sibling reached after ids 1
                // to 4 are used gives 4 - 1 = 3 > 2, so id 5 starts a new page.
                if ((xRunningId - xPageStart) > buildingState.pageSize)
                    xPageStart = buildingState.addPage(xRunningId);
                // The running id jumps past the whole subtree of the current sibling.
                xRunningId = generateInvocationScript(parentNode, xRunningId,
                        source[xIdx], buildingState);
            }
        }
        return xRunningId;
    }
    /**
     * Creates one node with the next id, reads its metrics, builds its script row, adds it to
     * serviceNodes and then recurses into its children. It returns the highest id used in its
     * subtree.
     */
    private static int generateInvocationScript(ServiceDetail parentNode,
            int runningId, IData source, ScriptBuildingState buildingState) {
        int xRunningId = runningId;
        //  Create new service detail and process the IData object
        xRunningId++; //  Increment node-id for every service detail that's created
        // Assigning the id and adding the node before its children gives pre-order numbering,
        // which keeps serviceNodes index = id - 1.
        ServiceDetail xServiceNode = newServiceDetail(xRunningId);
        IDataCursor xInvocation_CUR =
                source.getCursor();
        xServiceNode.packageName =
                IDataUtil.getString(xInvocation_CUR, "PackageName");
        xServiceNode.serviceName =
                IDataUtil.getString(xInvocation_CUR, "ServiceName");
        // These counters are required: a missing key makes the Long unboxing throw, which aborts
        // the whole build.
        xServiceNode.callCount =
                ((Long) IDataUtil.get(xInvocation_CUR, "CallCount")).longValue();
        xServiceNode.exceptionCount =
                ((Long) IDataUtil.get(xInvocation_CUR, "ExceptionCount")).longValue();
        xServiceNode.ownElapsedTime =
                ((Long) IDataUtil.get(xInvocation_CUR, "OwnElapsedMillis")).longValue();
        // CPU times are stored in raw nanoseconds; conversion to milliseconds happens only for
        // display.
        xServiceNode.ownSpentTime =
                ((Long) IDataUtil.get(xInvocation_CUR, "OwnCPUNanos")).longValue();
        xServiceNode.withChildrenElapsedTime =
                ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillis")).longValue();
        xServiceNode.withChildrenSpentTime =
                ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanos")).longValue();
        xServiceNode.isUnlicensed =
                IDataUtil.getBoolean(xInvocation_CUR, "IsUnlicensed");
        xServiceNode.isOnStack =
                IDataUtil.getBoolean(xInvocation_CUR, "IsOnStack");
        xServiceNode.isAtTopOfStack =
                IDataUtil.getBoolean(xInvocation_CUR, "IsAtTopOfStack");
        // RunningElapsedMillis is optional; without it the running time stays 0.
        Long xRunningElapsedMillis = (Long) IDataUtil.get(xInvocation_CUR, "RunningElapsedMillis");
        if(null != xRunningElapsedMillis)
            xServiceNode.runningInstanceElapsedTime = xRunningElapsedMillis.longValue();
        // The presence of the elapsed minimum alone decides whether all four min/max values are
        // read.
        xServiceNode.hasWithChildrenMinMax =
                (IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin") != null);
        if(xServiceNode.hasWithChildrenMinMax) {
            xServiceNode.withChildrenElapsedTimeMin =
                    ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin")).longValue();
            xServiceNode.withChildrenElapsedTimeMax =
                    ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMax")).longValue();
            xServiceNode.withChildrenSpentTimeMin =
                    ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMin")).longValue();
            xServiceNode.withChildrenSpentTimeMax =
                    ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMax")).longValue();
        }
        // AggregatedCount is read only for unlicensed invocations.
        if(xServiceNode.isUnlicensed)
            xServiceNode.aggregatedCount =
                    ((Long) IDataUtil.get(xInvocation_CUR, "AggregatedCount")).longValue();
        IData[] xChildInvocations =
                IDataUtil.getIDataArray(xInvocation_CUR, "ChildInvocations");
        //  Generate the Script
        String xNodeIconVar = buildingState.scriptHelper.getIconVariableName(xServiceNode.serviceName);
        String xElapsedTime4Display =
                ValueHelper.getTrimmedTime(new Time(xServiceNode.withChildrenElapsedTime));
        // Builds a quoted script string literal; for example, a call count of 1 gives 'Called 1
        // time, taking …' and a call count of 3 gives 'Called 3 times, taking …', with the elapsed
        // time including children.
        StringBuffer xTooltip =
                new StringBuffer("'Called ").append(xServiceNode.callCount).append(" time");
        if (xServiceNode.callCount != 1) {
            xTooltip.append('s');
        }
        xTooltip.append(", taking ").append(xElapsedTime4Display).append('\'');
        // Overlay flags are set on the helper's state object, and the resulting overlay value
        // selects which overlay array variable the row references.
        BRSScriptHelper.OverlayState xOS =
                buildingState.scriptHelper.getOverlayState();
        String xCallingServiceName = null;
        // Only direct children of the current thread node, which are root invocations, read
        // CallingServiceName, and a non-null value marks the node as a false root.
        if(parentNode.nodeId == buildingState.currentThreadNodeId)
            xCallingServiceName =
                    IDataUtil.getString(xInvocation_CUR, "CallingServiceName");
        // The cursor is released before the script is built, so every field needed from the source
        // must be read above this line.
        xInvocation_CUR.destroy();
        xOS.setFalseRoot(xCallingServiceName != null);
        xOS.setWithExceptions(xServiceNode.exceptionCount > 0);
        xOS.setOnStack(xServiceNode.isOnStack);
        if(xServiceNode.isOnStack) 
            xOS.setAtTopOfStack(xServiceNode.isAtTopOfStack);
        // The row links to u1+<id> and places the tooltip in the title position, with the same
        // icon for the closed and open state plus the overlay array.
        xServiceNode.scriptRow.append(buildingState.treeObjectName).append(".add(").append(xServiceNode.nodeId)
            .append(",").append(parentNode.nodeId)
            .append(",'").append(xServiceNode.serviceName).append("'")
            .append(",u1+").append(xRunningId)
            .append(",").append(xTooltip)
            .append(",f1,").append(xNodeIconVar).append(',').append(xNodeIconVar)
            .append(", ").append(buildingState.scriptHelper.getOverlayArrayVariableName(xOS.getOverlayState()))
            .append(");").append(buildingState.EOL);
        buildingState.serviceNodes.add(xServiceNode);
        parentNode.addChildId(xRunningId);
        //  Add any children recursively
        if((null != xChildInvocations) && (xChildInvocations.length > 0))
            xRunningId = generateInvocationListScript(xServiceNode, xChildInvocations, buildingState);
        // For a leaf, this is just the node's own id; otherwise it is the last id in its subtree.
        return xRunningId;
    }
    /**
     * Creates inner ServiceDetail objects from static code through the shared enclosing instance.
     */
    private static ServiceDetail newServiceDetail(int id) {
        return _instance.new ServiceDetail(id);
    }
}
