/*
 * Writes a profiler snapshot as CSV. writeToFile resolves the output path, optionally writes a
 * header row and reads the four sample-wide attributes of service-counters once. It then walks the
 * invocation tree depth first through writeInvocations and writeInvocationRecord, writing each row
 * before the rows of its children. Every row carries its own node id and its parent's id, both
 * drawn from one NodeIdGenerator per call, so the tree can be rebuilt from the flat file.
 * K_REC_HEADER must stay aligned with the row layout: two ids, then K_REC_COMMON_NAMES, then
 * K_REC_DETAIL_NAMES.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// --- <<IS-END-IMPORTS>> ---

public final class to_csv

{
	// ---( internal utility methods )---

	final static to_csv _instance = new to_csv();

	static to_csv _newInstance() { return new to_csv(); }

	static to_csv _cast(Object o) { return (to_csv)o; }

	// ---( server methods )---




	public static final void writeToFile (IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(writeToFile)>> ---
		IDataCursor 	xPipelineCursor = pipeline.getCursor();
		
		try
		{
			String 	xTargetFileName = IDataUtil.getString( xPipelineCursor, "targetFileName");
			
			// Without targetFileName or snapshot the service returns without writing any file.
			if ( xTargetFileName != null )
			{
				boolean xWithHeaders = IDataUtil.getBoolean( xPipelineCursor, "withHeaders" );
				IData   xSnapshot = IDataUtil.getIData( xPipelineCursor, "snapshot" );
				
				if ( xSnapshot != null )
				{
					String 				xFolderName = IDataUtil.getString( xPipelineCursor, "dir");
					FileOutputStream	xOutput = null;
					
					if ( xFolderName != null )
					{
						File dir = new File( xFolderName );
						
						if ( !dir.exists() )
						{
							dir.mkdirs();
						}
						
						// With dir given, the name is joined to it and rejected if it resolves
						// outside the folder; without dir, the name is used as given, relative to
						// the working directory.
						xTargetFileName = getPathInFolder( xFolderName, xTargetFileName );
					}
					
					try
					{
						// The file is created or truncated before service-counters is checked, so
						// a snapshot without that node leaves an empty file.
						xOutput = new FileOutputStream( xTargetFileName );
						
						IDataCursor xSnapshot_CUR = xSnapshot.getCursor();
						IData   	xServiceCounters = IDataUtil.getIData( xSnapshot_CUR, "service-counters" );
						
						if ( xServiceCounters != null )
						{
							IDataCursor xServiceCounters_CUR = xServiceCounters.getCursor();
							
							// first record is column headers
							if ( xWithHeaders )
							{
								writeColumnHeaders( xOutput );
							}
							
							// NodeIdGenerator is an inner class and so needs an enclosing
							// instance, which _instance provides. Ids restart at 0 for every file,
							// and the first id, 0, becomes the parent of the root invocations, so
							// the first row gets id 1.
							NodeIdGenerator xNodeIdGenerator = _instance.new NodeIdGenerator();
							String[]		xCommonFields = new String[K_REC_COMMON_NAMES.length];
							
							// Common values are read once and repeated on every row.
							for ( int xIdx=0;xIdx<xCommonFields.length;xIdx++ )
							{
								xCommonFields[xIdx] = IDataUtil.getString( xServiceCounters_CUR, K_REC_COMMON_NAMES[xIdx] );
							}
							
							// write the invocation tree into the file in CSV format.
							writeInvocations( xNodeIdGenerator.getNextId(),		// parent node id of the root invocations
											  xNodeIdGenerator,					// node id generator
											  xCommonFields,					// common fields
											  IDataUtil.getIDataArray( xServiceCounters_CUR, "invocation" ),	// invocations on this node
											  xOutput );														// the file being written
							xServiceCounters_CUR.destroy();
						}
						
						xSnapshot_CUR.destroy();
					}
					finally
					{
						if ( xOutput != null ) xOutput.close();
					}
				}
			}
		}
		catch ( Exception e )
		{
			// The caught exception's message is kept but its stack trace is dropped.
			throw ( new ServiceException( e.getMessage() ) );
		}
		finally
		{
			xPipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}


	
	// --- <<IS-START-SHARED>> ---
	private static final String	K_EOL = System.getProperty( "line.separator" );
	/**
	 * Sixteen column titles: node id and parent id, the four common fields, then the ten detail
	 * fields in the order of K_REC_DETAIL_NAMES.
	 */
	private static final String[] K_REC_HEADER = {
		"Node Id", "Parent Node Id",
		"Sample Key","Server Name","Sample Begin Time","Sample End Time",
		"Service Name","Calling Service Name",
		"Call Count","Exception Count",
		"Elapsed milliseconds","CPU nanoseconds",
		"Min Elapsed milliseconds",
		"Max Elapsed milliseconds",
		"Min CPU nanoseconds",
		"Max CPU nanoseconds"
		};
	
	private static final String[] K_REC_COMMON_NAMES =
	{
		"@sample-key", "@server-name", "@sample-begin-time", "@sample-end-time"
	};
	
	private static final String[] K_REC_DETAIL_NAMES =
	{
			"@service", "@calling-service",
			"@call-count", "@exception-count",
			"@elapsed-ms", "@cpu-ns",
			"@min-elapsed-ms", "@max-elapsed-ms",
			"@min-cpu-ns", "@max-cpu-ns"
	};

	/**
	 * Hands out 0, 1, 2 and so on in call order; it is not synchronized, so each instance serves a
	 * single writeToFile call.
	 */
	public class NodeIdGenerator
	{
		private int	xId = 0;
		
		public int getNextId()
		{
			return xId++;
		}
	}

	/**
	 * Joins folder and file name and checks that the canonical form lies under the folder's
	 * canonical path. A separator is appended to the base so that folder "/data/out" does not
	 * accept "/data/outside/x", and a name such as "../x.csv" throws IOException. The joined,
	 * non-canonical path is what is returned.
	 */
	private static String getPathInFolder( String folderName, String fileName )
		throws IOException
	{
		String	xPath = folderName + File.separator + fileName;
		String	xBase = new File( folderName + File.separator ).getCanonicalPath();
		
		if ( !xBase.endsWith( File.separator ) )
		{
			xBase += File.separator;
		}
		
		if ( !new File( xPath ).getCanonicalPath().startsWith( xBase ) )
		{
			throw new IOException( "File '" + fileName + "' is not inside folder '" + folderName + "'." );
		}
		
		return xPath;
	}

	/**
	 * A fresh formatter per row, configured with a comma separator, double-quote start and end
	 * delimiters and the last separator dropped.
	 */
	private static StringOfItems getNewLineFormatter()
	{
		StringOfItems	xResult = new StringOfItems();
		
		xResult.setDropLastSeparator( true );
		xResult.setItemSeparator( "," );
		xResult.setStartDelimiter( "\"" );
		xResult.setEndDelimiter( "\"" );
		
		return xResult;
	}
	
	private static void writeColumnHeaders( FileOutputStream output )
		throws IOException
	{
		StringOfItems	xHeader = getNewLineFormatter();
		
		xHeader.set( K_REC_HEADER );
		
		// getBytes uses the platform default charset and K_EOL is the platform line separator, so
		// encoding and line endings follow the host.
		output.write( ( xHeader.toString() + K_EOL ).getBytes() );
	}
	
	private static void writeInvocations( int 				parentNodeId, 
										  NodeIdGenerator	nodeIdGenerator,
										  String[] 			commonFields,
										  IData[]			invocations, 
										  FileOutputStream 	output )
		throws IOException
	{
		if ( invocations != null )
		{
			for ( int xIdx=0;xIdx<invocations.length;xIdx++ )
			{
				writeInvocationRecord( parentNodeId,
									   nodeIdGenerator,
									   commonFields,
									   invocations[xIdx],
									   output );
			}
		}
	}
	
	/**
	 * Writes one row, then recurses into child-invocations with its own id as the parent. Example:
	 * a root with two leaf children gets id 1 and parent 0, and its children get 2 and 3 with
	 * parent 1. A grandchild under id 2 would take 3 and push the second child to 4, since ids
	 * follow write order. A null invocation writes nothing and consumes no id.
	 */
	private static void writeInvocationRecord( int						parentNodeId,
											   NodeIdGenerator 			nodeIdGenerator,
											   String[] 				commonFields,
											   IData					invocation,
										       FileOutputStream 		output )
		throws IOException
	{
		if ( invocation == null )
		{
			return;
		}
		
		int	xCurrentNodeId = nodeIdGenerator.getNextId();
		StringOfItems	xRecord = getNewLineFormatter();
			
		IDataCursor xInvocation_CUR = invocation.getCursor();
		
		xRecord.set( xCurrentNodeId + "" );				// <-- node id
		xRecord.set( parentNodeId + "" );				// <-- parentNodeId
		xRecord.set( commonFields );				// <-- common fields
		
		for ( int xIdx=0;xIdx<K_REC_DETAIL_NAMES.length;xIdx++ )
		{
			// Absent attributes come back as null here; the ten values keep the order of
			// K_REC_DETAIL_NAMES.
			xRecord.set( IDataUtil.getString( xInvocation_CUR, K_REC_DETAIL_NAMES[xIdx] ) );
		}
		
		output.write( ( xRecord.toString() + K_EOL ).getBytes() );
		xRecord = null;
		
		IData	xChildInvocations = IDataUtil.getIData( xInvocation_CUR, "child-invocations" );
		
		if ( xChildInvocations != null )
		{
			IDataCursor	xChildInvocations_CUR = xChildInvocations.getCursor();
			
			writeInvocations( xCurrentNodeId,				// <-- parentNodeId
							  nodeIdGenerator,				// <-- nodeIdGenerator
							  commonFields,					// <-- common fields
							 IDataUtil.getIDataArray( xChildInvocations_CUR, "invocation" ),
							 output );
			
			xChildInvocations_CUR.destroy();
		}
		
		xInvocation_CUR.destroy();
	}
	// --- <<IS-END-SHARED>> ---
}
