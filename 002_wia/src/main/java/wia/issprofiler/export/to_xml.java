/*
 * Writes an XML string from the pipeline to a file. writeToFile needs targetFileName and xmldata
 * and otherwise returns without writing. When dir is given, the folder is created if absent and
 * the name is joined to it through getPathInFolder, which refuses names that resolve outside the
 * folder. Any failure becomes a ServiceException carrying only the message.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// --- <<IS-END-IMPORTS>> ---

public final class to_xml

{
	// ---( internal utility methods )---

	final static to_xml _instance = new to_xml();

	static to_xml _newInstance() { return new to_xml(); }

	static to_xml _cast(Object o) { return (to_xml)o; }

	// ---( server methods )---




	public static final void writeToFile (IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(writeToFile)>> ---
		IDataCursor 	xPipelineCursor = pipeline.getCursor();
		
		try
		{
			String 	xTargetFileName = IDataUtil.getString( xPipelineCursor, "targetFileName");
			
			if ( xTargetFileName != null )
			{
				String xmlData  = IDataUtil.getString( xPipelineCursor, "xmldata" );
				
				if ( xmlData != null )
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
						
						xTargetFileName = getPathInFolder( xFolderName, xTargetFileName );
					}
					
					try
					{
						xOutput = new FileOutputStream( xTargetFileName );
						// The text is encoded with the platform default charset, which may differ
						// from an encoding declared inside the XML itself.
						xOutput.write( xmlData.getBytes() );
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
			throw ( new ServiceException( e.getMessage() ) );
		}
		finally
		{
			xPipelineCursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}
	// --- <<IS-START-SHARED>> ---
	private static String getPathInFolder( String folderName, String fileName )
		throws IOException
	{
		String	xPath = folderName + File.separator + fileName;
		// The canonical form resolves ".." and links; the trailing separator keeps a sibling such
		// as "/data/outside" from passing a check against "/data/out".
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
	// --- <<IS-END-SHARED>> ---
}
