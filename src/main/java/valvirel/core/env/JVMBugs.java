package valvirel.core.env;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * 
 * This class is used for helping getting rid of JVM defects.
 * 
 */
public final class JVMBugs
{
	//-----------------------------------------------------------
	// 
	// NOTE: For marking a field as JVM bug flag:
	// - Add it in the private section, annotated with JVMBugInfo
	// - Add the corresponding check and workaround calls
	// 
	// IBM related bug flags
	//

    @JVMBugInfo(
    	description = "IBM J9 VM APAR IV66944, Defect 78947",
    	fixedVersions = {
    		"IBM Java Release 6 SR16 FP3 (6.0.16.3)",
    		"IBM Java Release 7 SR8 FP10 (7.0.8.10)",
    		"IBM Java Release 7R1 SR2 FP10 (7.1.2.10)"
    	}
    )
    private static final boolean HAS_IV66944 = hasIV66944();

	// 
	// HotSpot 11+ related bug flags
	// 
	
	@JVMBugInfo(
		hasWorkaround = true,
		description = "OpenJDK 11 IllegalAccessError after JVMTI retransform/redefine",
		fixedVersions = { }
	)
	private static final boolean HAS_HOTSPOT11_IAE = hasHotSpot11IAE();
	
	//
	// HotSpot 8 related bug flags
	//
	
	@JVMBugInfo(
		isFatal = false,
		description = "Crash on early HotSpot 8, fixed in https://www.oracle.com/java/technologies/javase/8u40-bugfixes.html",
		fixedVersions = {
			"Oracle HotSpot 8 update 40 and above"
		}
	)
	private static final boolean IS_EARLY_HOTSPOT_8 = isEarlyHotspot8();
    
    //-----------------------------------------------------------
    
	/**
	 * Returns true if the running JVM has fatal bugs without a workaround.
	 * 
	 * The method logs every detected defect, and for fatal ones without a workaround the versions fixing it.
	 * 
	 * If the bug tracking introspection throws, returns false.
	 * 
	 * @return true if the JVM has fatal bugs, false otherwise
	 */
	public static boolean hasFatalBugs()
	{
		try
		{
			boolean fatalBugs = false;
			// Bug flags are found by reflection, so each annotated field must be a static boolean;
			// getBoolean(null) reads the static value.
			Field ff[] = JVMBugs.class.getDeclaredFields();
			for (Field f : ff)
			{
				JVMBugInfo info = f.getAnnotation(JVMBugInfo.class);
				if (info != null)
					if (f.getBoolean(null))
					{
						StringBuilder builder = new StringBuilder("AAMS Agent");
						builder.append(": this JVM may be affected by defect '");
						builder.append(info.description());
						builder.append("'");
						
						// Defects marked non-fatal produce no message here.
						if (info.isFatal())
						{
							if (info.hasWorkaround())
							{
								builder.append(", applying a workaround.");
								ConsoleLogger.getInstance().info(builder.toString());
								// A fatal defect that has a workaround is logged at info level and
								// does not count toward the result.
								continue;
							}
							
							fatalBugs = true;
							
							String[] fixedVersions = info.fixedVersions();
							// With an empty fixedVersions list, the severe message carries no
							// upgrade advice.
							if (fixedVersions != null && fixedVersions.length > 0)
							{
								builder.append(", we recommend upgrading to ");
								for (int i=0; i<fixedVersions.length; i++)
								{
									if (i > 0)
										builder.append(", or ");
									
									builder.append(fixedVersions[i]);
								}
								builder.append(", or higher.");
							}

							ConsoleLogger.getInstance().severe(builder.toString());
						}
					}
			}
			return fatalBugs;
		}
		catch (Exception failed)
		{
			// Any reflection failure is reported to the self-test hook and treated as no fatal
			// bugs.
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
			return false;
		}
	}
    
	/**
	 * 
	 * Indicates JVM affectation.
	 * 
	 *
	 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    private @interface JVMBugInfo {
		boolean isFatal() default true;
		boolean hasWorkaround() default false;
		String description();
		String[] fixedVersions();
    }

    //-----------------------------------------------------------

	/**
	 * Returns true if the JVM is affected by the IV66944 defect.
	 * 
     * @return true if the JVM is affected by the IV66944 defect
	 */
    private static boolean hasIV66944()
    {
		JREInfo jreInfo = JREInfo.getHostInfo();
		if (jreInfo.isIBM() == false)
			return false;

		// The IBM fixes are keyed by Java 6 or 7 together with a VM version; other IBM versions
		// are considered unaffected.
		if (jreInfo.isJava6())
		{
	        if (isBeforeIBMVersion("2.4", 16, 3))
	            return true;
		}
		else
			if (jreInfo.isJava7())
			{
		        // Java 7 has two fixed streams, one for each VM version string. Only the one whose
		        // string matches exactly can answer true.
		        if (isBeforeIBMVersion("2.6", 8, 10))
		            return true;
		        else
		            if (isBeforeIBMVersion("2.7", 2, 10))
		                return true;
			}
		
		return false;
    }

	/**
	 * 
	 * Helper method that returns true if the version of the running JVM is lesser than the reference version passed to the method
	 * (indicated by [fixedJavaVMVersion, fixedSRVersion, fixedFPVersion]).
	 * This kind of tests is needed when a defect has a fixed version at a specific (SR, FP) pair.
	 * 
     * @param fixedJavaVMVersion the reference Java VM version
     * @param fixedSRVersion the reference (VM) SR version, that corresponds to the string '(SR' followed by a numeric value
     * @param fixedFPVersion the reference (VM) FP version that corresponds to the string 'FP' followed by a numeric value, followed by ) 
     * @return true if the version of the running JVM is lesser than the reference version
     */
    private static boolean isBeforeIBMVersion(
    	String fixedJavaVMVersion,
    	int fixedSRVersion,
    	int fixedFPVersion)
    {
        try
        {
        	String javaVMVersion = System.getProperty("java.vm.version", "");
        	
	        // Check the Java VM version
	        if (javaVMVersion.equals(fixedJavaVMVersion) == false)
	            return false;
	
	        // Check the (SR, FP) pair version
	        String SRPrefix = "(SR";
	        String FPPrefix = "FP";

	        String runtimeVersion = System.getProperty("java.runtime.version", "");
	        
	        // Find the SR number following the last '(SR'
	        int SRStartIndex = runtimeVersion.lastIndexOf(SRPrefix);
	        // A runtime version without any "(SR" marker is treated as older than the fix.
	        if (SRStartIndex < 0)
	            return true;

	        SRStartIndex += SRPrefix.length();
	        int SREndIndex = SRStartIndex;
	        // If the digits run to the end of the string, charAt throws; the catch below then
	        // turns that into false.
	        while (Character.isDigit(runtimeVersion.charAt(SREndIndex)))
	        	SREndIndex++;
	        String SRString = runtimeVersion.substring(SRStartIndex, SREndIndex);
	        // For example, "... (SR8 FP10) ..." gives SR 8; with reference SR 8 the FP decides.
	        int SRVersion = Integer.parseInt(SRString.trim());
	        if (SRVersion < fixedSRVersion)
	            return true;
	        if (SRVersion > fixedSRVersion)
	            return false;
	
	        // Same SR: find the FP designator after the SR number
	        int FPStartIndex = runtimeVersion.indexOf(FPPrefix, SREndIndex);
	        // The FP number is the text between "FP" and the next ")", e.g. "FP10)" gives 10. A
	        // missing marker counts as older.
	        int FPEndIndex = runtimeVersion.indexOf(")", FPStartIndex);
	        if (FPStartIndex < 0 || FPEndIndex < 0)
	            return true;
	
	        // Read the FP in between
	        FPStartIndex += FPPrefix.length();
	        String FPString = runtimeVersion.substring(FPStartIndex, FPEndIndex);
	        int FPVersion = Integer.parseInt(FPString.trim());
	        if (FPVersion >= fixedFPVersion)
	            return false;
	        else
	            return true;    
        }
        catch (Exception failed)
        {
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
        }
        
        // This is reached only after an exception, which counts as not affected.
        return false;
    }

	private static boolean isEarlyHotspot8()
    {
		JREInfo jreInfo = JREInfo.getHostInfo();
		if (jreInfo.isOracle() && jreInfo.isJava8())
		{
			String javaVersion = System.getProperty("java.version");
			// For example, java.version "1.8.0_31" gives update 31, which is below 40, so the
			// result is true. Without an underscore, or with one in first position, the build is
			// treated as early.
			int separatorIndex = javaVersion.indexOf('_');
			if (separatorIndex <= 0)
				return true;
			String update = javaVersion.substring(separatorIndex + 1);
			return Integer.parseInt(update) < 40;
			
		}
		
		return false;
    }

	/**
	 * 
	 * Checks whether the host may have the HotSpot 11 IllegalAccessError bug, i.e. whether it is
	 * an Oracle or OpenJDK JVM of Java 11 or later.
	 * 
	 * @return true if this bug may be present, false otherwise
	 */
    private static boolean hasHotSpot11IAE()
    {
		JREInfo jreInfo = JREInfo.getHostInfo();
		if (jreInfo.isJava11Plus() && (jreInfo.isOracle() || jreInfo.isOpenJDK()))
			return true;
    	
    	return false;
    }

	//-----------------------------------------------------------

	public static void applyWorkarounds(Instrumentation api)
	{
		// The transformer is registered only when the host was flagged during class
		// initialisation.
		if (HAS_HOTSPOT11_IAE)
			api.addTransformer(new HotSpot11IAEWorkaroundTransformer());
	}

	//-----------------------------------------------------------

	public final static String getOsName()
	{
		return System.getProperty("os.name");
	}
	
	//-----------------------------------------------------------

}
