/*
 * Services that show and change the profiler's license. getLicenseInfo reads the license from
 * ServiceProfiler and builds a LicenseInfo document: a valid license yields customer, level,
 * expiry warnings and service volume details, an invalid one only its error message, and both
 * carry isValid. setLicenseKey hands a new key to ServiceProfiler.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.wm.is.profiler.ServiceProfiler;

public final class licensing

{
	// ---( internal utility methods )---

	final static licensing _instance = new licensing();

	static licensing _newInstance() { return new licensing(); }

	static licensing _cast(Object o) { return (licensing)o; }

	// ---( server methods )---




	public static final void getLicenseInfo (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getLicenseInfo)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required resetSVTTop {"false","true"}
		// [o] object:0:required LicenseInfo
		// [o] field:0:required isUrgent {"false","true"}
		// [o] field:0:required isValid {"false","true"}
		// [o] field:0:required isWarning {"false","true"}
		// [o] field:0:required licenseLevelName
		// [o] field:0:required serviceNodesTopCount
		// [o] field:0:required customerName
		// [o] field:0:required daysToExpiration
		// [o] field:0:required expirationDate
		// [o] object:0:required isEvaluation {"false","true"}
		// [o] field:0:required isExpirable {"false","true"}
		// [o] object:0:required isVolumeBreached {"false","true","_"}
		// [o] object:0:required isUnlimitedServiceVolume {"false","true","_"}
		// [o] object:0:required licensedServiceVolume
		// [o] field:0:required statusMessage
		IDataCursor pipelineCursor = pipeline.getCursor(); // [i]
		
		// When true, the top count of accountable nodes is reset before it is read, so the
		// reported count starts over.
		boolean xResetSVTTop = IDataUtil.getBoolean( pipelineCursor, "resetSVTTop" );
		
		try
		{
			AbstractInvocationProfiler.LicenseInfo xLicenseInfo = ServiceProfiler.getLicenseInfo();
			// No license object means no LicenseInfo is added to the pipeline at all.
			if (xLicenseInfo != null)
			{
				IData xOutLicenseInfo = IDataFactory.create();
				IDataCursor xOutLicenseInfo_CUR = xOutLicenseInfo.getCursor();
				
				if( xLicenseInfo.isValid() )
				{
					if ( true == xResetSVTTop )
						xLicenseInfo.resetAccountableNodeTopCount();
					
					IDataUtil.put( xOutLicenseInfo_CUR, "customerName", xLicenseInfo.getCustomerName().trim() );
					IDataUtil.put( xOutLicenseInfo_CUR, "isExpirable", new Boolean( xLicenseInfo.isExpirable() ) );
					IDataUtil.put( xOutLicenseInfo_CUR, "expirationDate", xLicenseInfo.getExpirationDate() );
					IDataUtil.put( xOutLicenseInfo_CUR, "isEvaluation", new Boolean( xLicenseInfo.isEvaluation() ) );
					IDataUtil.put( xOutLicenseInfo_CUR, "statusMessage", "OK" );
		
					// Stays "Invalid Level!" when the license is neither standard nor enterprise.
					String xLicenseLevelName = "Invalid Level!";
					if ( xLicenseInfo.isStandardLevel() )
						xLicenseLevelName = "Standard";
					else if (  xLicenseInfo.isEnterpriseLevel()  )
						xLicenseLevelName = "Enterprise";
					
					
					// Non-expiring licenses get no daysToExpiration, isWarning or isUrgent fields.
					if ( xLicenseInfo.isExpirable() )
					{
						// The milliseconds left until expiration, negative once it has passed, are
						// added to a new Time, and the value get(1) returns is used as the day
						// count.
						Time xTimeToExpire = new Time().add(
												xLicenseInfo.getExpirationDate().getTime() - System.currentTimeMillis() );
						int xDaysToExpiration = xTimeToExpire.get( 1 );
					
						IDataUtil.put( xOutLicenseInfo_CUR, "daysToExpiration", new Integer( xDaysToExpiration ) );
		
						boolean xIsWarning  = false;
						boolean xIsUrgent   = false;
					
						// Evaluation licenses always warn and turn urgent under 8 days; others
						// warn under 21 days and turn urgent under 10. For example, 15 days on a
						// normal license gives isWarning true and isUrgent false, while 5 days on
						// an evaluation gives both true.
						if ( xLicenseInfo.isEvaluation() )
						{
							xIsWarning = true;
							xIsUrgent  = xDaysToExpiration < 8;
						}
						else
						{
							xIsWarning = xDaysToExpiration < 21;
							xIsUrgent  = xDaysToExpiration < 10;
						}
					
						IDataUtil.put( xOutLicenseInfo_CUR, "isWarning", new Boolean( xIsWarning ) );
						IDataUtil.put( xOutLicenseInfo_CUR, "isUrgent", new Boolean( xIsUrgent ) );
					}
		
					IDataUtil.put( xOutLicenseInfo_CUR, "licenseLevelName", xLicenseLevelName );
					IDataUtil.put( xOutLicenseInfo_CUR, "isUnlimitedServiceVolume", new Boolean( xLicenseInfo.isUnlimitedServiceVolume() ) );
					// Volume, top count and breach are only reported for limited licenses.
					if ( !xLicenseInfo.isUnlimitedServiceVolume() )
					{
						IDataUtil.put( xOutLicenseInfo_CUR, "licensedServiceVolume", new Long( xLicenseInfo.getServicesVolume() ) );
						IDataUtil.put( xOutLicenseInfo_CUR, "serviceNodesTopCount", new Long( xLicenseInfo.getAccountableNodeTopCount() ) );
						
						// isVolumeBreached is only added when true: with a volume of 1000 and a
						// top count of 1200 it is set, while at 1000 or below it is absent.
						if ( xLicenseInfo.getAccountableNodeTopCount() > xLicenseInfo.getServicesVolume() )
							IDataUtil.put( xOutLicenseInfo_CUR, "isVolumeBreached", new Boolean( true ) );
					}
		
				}
				else
				{
					// An invalid license carries only its error status message and isValid false;
					// the reset request has no effect on this path.
					IDataUtil.put( xOutLicenseInfo_CUR, "statusMessage", xLicenseInfo.getErrorStatus().getMessage() );
				}
		
				
				IDataUtil.put( xOutLicenseInfo_CUR, "isValid", new Boolean( xLicenseInfo.isValid() ) );
				
				xOutLicenseInfo_CUR.destroy();
				IDataUtil.put( pipelineCursor, "LicenseInfo", xOutLicenseInfo );
			}
		}
		catch( Exception e )
		{
			throw new ServiceException( e.getMessage() );
		}
		finally
		{
			pipelineCursor.destroy();
		}		
		
		// --- <<IS-END>> ---

                
	}



	public static final void setLicenseKey (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setLicenseKey)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required key
		IDataCursor pipelineCursor = pipeline.getCursor(); // [i]
		
		try
		{
			String xKey = IDataUtil.getString( pipelineCursor, "key" );
			// The key goes to ServiceProfiler as given, null included when the pipeline has no
			// key; any failure becomes a ServiceException with its message.
			ServiceProfiler.setLicenseKey( xKey );		
		}
		catch( Exception e )
		{
			throw new ServiceException( e.getMessage() );
		}
		finally
		{
			pipelineCursor.destroy();
		}		
		
		// --- <<IS-END>> ---

                
	}
}
