/*
 * Describes Java runtimes as pairs of bit masks: one mask holds the Java spec versions an entry
 * covers, and the other holds its JVM families. Entries for a single runtime and entries spanning
 * ranges can therefore be compared with bitwise AND. A compatibility check first needs a shared
 * version bit. It then needs a shared JVM bit, or a fallback that pairs ORACLE_JVM with IBM_JVM,
 * SAP_JVM or OPENJDK_JVM. getHostInfo maps the running JVM's system properties to one
 * single-version entry and caches it in a static field, while the constructor derives each entry's
 * spec version string and class-file major version from its version mask.
 */
package valvirel.core.env;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Enum containing JRE specification and JVM information on common configurations.
 * 
 * Currently the bitfields are allocated as follows:
 * 
 * Java spec version:
 * 0x1 (17 bits)
 * 
 * Java VM brand:
 * 0x1000000 (5 bits)
 *   
 */
public enum JREInfo
{
	/**
	 * Entries in this group each carry exactly one version bit and one JVM bit; getHostInfo only
	 * ever returns entries from this group.
	 */
	JROCKIT_6
	(
		Constants.JAVA_6,
		Constants.JROCKIT_JVM
	),
	ORACLE_6
	(
		Constants.JAVA_6,
		Constants.ORACLE_JVM
	),
	ORACLE_7
	(
		Constants.JAVA_7,
		Constants.ORACLE_JVM
	),
	ORACLE_8
	(
		Constants.JAVA_8,
		Constants.ORACLE_JVM
	),
	ORACLE_9
	(
		Constants.JAVA_9,
		Constants.ORACLE_JVM
	),
	ORACLE_10
	(
		Constants.JAVA_10,
		Constants.ORACLE_JVM
	),
	ORACLE_11
	(
		Constants.JAVA_11,
		Constants.ORACLE_JVM
	),
	ORACLE_12
	(
		Constants.JAVA_12,
		Constants.ORACLE_JVM
	),
	ORACLE_13
	(
		Constants.JAVA_13,
		Constants.ORACLE_JVM
	),
	ORACLE_14
	(
		Constants.JAVA_14,
		Constants.ORACLE_JVM
	),
	ORACLE_15
	(
		Constants.JAVA_15,
		Constants.ORACLE_JVM
	),
	ORACLE_16
	(
		Constants.JAVA_16,
		Constants.ORACLE_JVM
	),
	ORACLE_17
	(
		Constants.JAVA_17,
		Constants.ORACLE_JVM
	),
	ORACLE_18
	(
		Constants.JAVA_18,
		Constants.ORACLE_JVM
	),
	ORACLE_19
	(
		Constants.JAVA_19,
		Constants.ORACLE_JVM
	),
	ORACLE_20
	(
		Constants.JAVA_20,
		Constants.ORACLE_JVM
	),
	ORACLE_21
	(
		Constants.JAVA_21,
		Constants.ORACLE_JVM
	),
	IBM_6
	(
		Constants.JAVA_6,
		Constants.IBM_JVM
	),
	IBM_7
	(
		Constants.JAVA_7,
		Constants.IBM_JVM
	),
	IBM_8
	(
		Constants.JAVA_8,
		Constants.IBM_JVM
	),
	IBM_9
	(
		Constants.JAVA_9,
		Constants.IBM_JVM
	),
	OPENJDK_6
	(
		Constants.JAVA_6,
		Constants.OPENJDK_JVM
	),
	OPENJDK_7
	(
		Constants.JAVA_7,
		Constants.OPENJDK_JVM
	),
	OPENJDK_8
	(
		Constants.JAVA_8,
		Constants.OPENJDK_JVM
	),
	OPENJDK_9
	(
		Constants.JAVA_9,
		Constants.OPENJDK_JVM
	),
	OPENJDK_10
	(
		Constants.JAVA_10,
		Constants.OPENJDK_JVM
	),
	OPENJDK_11
	(
		Constants.JAVA_11,
		Constants.OPENJDK_JVM
	),
	OPENJDK_12
	(
		Constants.JAVA_12,
		Constants.OPENJDK_JVM
	),
	OPENJDK_13
	(
		Constants.JAVA_13,
		Constants.OPENJDK_JVM
	),
	OPENJDK_14
	(
		Constants.JAVA_14,
		Constants.OPENJDK_JVM
	),
	OPENJDK_15
	(
		Constants.JAVA_15,
		Constants.OPENJDK_JVM
	),
	OPENJDK_16
	(
		Constants.JAVA_16,
		Constants.OPENJDK_JVM
	),
	OPENJDK_17
	(
		Constants.JAVA_17,
		Constants.OPENJDK_JVM
	),
	OPENJDK_18
	(
		Constants.JAVA_18,
		Constants.OPENJDK_JVM
	),
	OPENJDK_19
	(
		Constants.JAVA_19,
		Constants.OPENJDK_JVM
	),
	OPENJDK_20
	(
		Constants.JAVA_20,
		Constants.OPENJDK_JVM
	),
	OPENJDK_21
	(
		Constants.JAVA_21,
		Constants.OPENJDK_JVM
	),
	SAP_6
	(
		Constants.JAVA_6,
		Constants.SAP_JVM
	),
	SAP_7
	(
		Constants.JAVA_7,
		Constants.SAP_JVM
	),
	SAP_8
	(
		Constants.JAVA_8,
		Constants.SAP_JVM
	),
	SAP_9
	(
		Constants.JAVA_9,
		Constants.SAP_JVM
	),
	SAP_10
	(
		Constants.JAVA_10,
		Constants.SAP_JVM
	),
	/**
	 * Binary compatible with any Java 6 VM.
	 */
	ANY_6
	(
		Constants.JAVA_6,
		Constants.ANY_JVM
	),
	/**
	 * Binary compatible with any Java 6-21 VM.
	 */
	ANY_6_PLUS
	(
		Constants.JAVA_6_TO_21,
		Constants.ANY_JVM
	),
	/**
	 * Binary compatible with any Java 7 VM.
	 */
	ANY_7
	(
		Constants.JAVA_7,
		Constants.ANY_JVM
	),
	/**
	 * Binary compatible with any Java 7-21 VM.
	 */
	ANY_7_PLUS
	(
		Constants.JAVA_7 | Constants.JAVA_8 | Constants.JAVA_9 | Constants.JAVA_10 | Constants.JAVA_11 | Constants.JAVA_12
						| Constants.JAVA_13 | Constants.JAVA_14 | Constants.JAVA_15 | Constants.JAVA_16 | Constants.JAVA_17
						| Constants.JAVA_18 | Constants.JAVA_19 | Constants.JAVA_20 | Constants.JAVA_21,
		Constants.ANY_JVM
	),
	/**
	 * Binary compatible with any Java 8 VM.
	 */
	ANY_8
	(
		Constants.JAVA_8,
		Constants.ANY_JVM
	),
	/**
	 * Binary compatible with any Java 11 VM.
	 */
	ANY_11
	(
		Constants.JAVA_11,
		Constants.ANY_JVM
	),
	/**
	 * Binary compatible with any Java 11-21 VM.
	 */
	ANY_11_PLUS
	(
		Constants.JAVA_11_TO_21,
		Constants.ANY_JVM
	),
	/**
	 * Binary compatible with any Java 17 VM.
	 */
	ANY_17
	(
		Constants.JAVA_17,
		Constants.ANY_JVM
	),/**
	 * Binary compatible with any Java 21 VM.
	 */
	ANY_21
	(
		Constants.JAVA_21,
		Constants.ANY_JVM
	),
	/**
	 * Binary compatible with any Oracle JVM.
	 */
	ANY_ORACLE
	(
		Constants.JAVA_6_TO_21,
		Constants.ORACLE_JVM
	),
	/**
	 * Binary compatible with any IBM J9 JVM.
	 */
	ANY_IBM
	(
		Constants.JAVA_6_TO_21,
		Constants.IBM_JVM
	),
	/**
	 * Binary compatible with HotSpot based Open JDK JVMs.
	 */
	ANY_OPENJDK
	(
		Constants.JAVA_6_TO_21,
		Constants.OPENJDK_JVM
	),
	/**
	 * Binary compatible with any Java 6 Oracle JRockit VM.
	 */
	ANY_JROCKIT
	(
		Constants.JAVA_6,
		Constants.JROCKIT_JVM
	),
	/**
	 * Binary compatible with any VM.
	 */
	ANY
	(
		Constants.JAVA_6_TO_21,
		Constants.ANY_JVM
	)
	
	;

	public int getMajorClassVersion() {
		return majorClassVersion;
	}
	/**
	 * Two entries share a version when their masks overlap; for example ANY_7_PLUS (0xFFFE)
	 * against ORACLE_6 (0x1) gives 0 and so false, while ANY (0xFFFF) overlaps every entry.
	 */
	public boolean isVersionCompatible(JREInfo info)
	{
		return (compatibleVersions & info.compatibleVersions) != 0;
	}
	/**
	 * Enum.valueOf throws IllegalArgumentException when the string names no constant and
	 * NullPointerException on null, so only exact constant names such as "OPENJDK_11" are
	 * accepted.
	 */
	public boolean isCompatible(String infoString)
	{
		JREInfo info = Enum.valueOf(JREInfo.class, infoString);
		return isCompatible(info);
	}
	/**
	 * Example: IBM_8 against ORACLE_8 shares version bit 0x4 but no JVM bit, yet passes the
	 * fallback because one side has IBM_JVM and the other ORACLE_JVM; IBM_8 against SAP_8 fails,
	 * since neither side has the ORACLE_JVM bit every fallback clause needs. Entries built with
	 * ANY_JVM match any JVM flag directly.
	 */
	boolean isCompatible(JREInfo info)
	{
		if (isVersionCompatible(info))
		{
			// Check flags
			if ((compatibleJVMs & info.compatibleJVMs) != 0)
				return true;
			
			// Some flags are implicitly compatible: IBM, SAP and OpenJDK with Oracle.
			if (((isIBM() || info.isIBM()) && (isOracle() || info.isOracle())) ||
				((isSAP() || info.isSAP()) && (isOracle() || info.isOracle())) ||
				((isOpenJDK() || info.isOpenJDK()) && (isOracle() || info.isOracle())))
				return true;
		}
			
		// Reached when the version masks do not overlap, whatever the JVM flags are, or when no
		// JVM rule matched.
		return false;
	}
	/**
	 * Uses the "1.x" form for 6 to 8 and plain numbers from 9 on, the same forms getJvmVersion
	 * reads; entries spanning several versions return "unknown".
	 */
	public String getSpecVersion() {
		return specVersion;
	}
	/**
	 * The isJavaN checks compare the whole mask for equality, so they hold only for entries with
	 * exactly that one version bit; range entries such as ANY_6_PLUS or ANY_ORACLE return false
	 * from every one of them and from every Plus and Minus check built on them.
	 */
	public boolean isJava6()
	{
		return compatibleVersions == Constants.JAVA_6;
	}
	public boolean isJava7()
	{
		return compatibleVersions == Constants.JAVA_7;
	}
	public boolean isJava8()
	{
		return compatibleVersions == Constants.JAVA_8;
	}
	public boolean isJava9()
	{
		return compatibleVersions == Constants.JAVA_9;
	}
	public boolean isJava10()
	{
		return compatibleVersions == Constants.JAVA_10;
	}
	public boolean isJava11()
	{
		return compatibleVersions == Constants.JAVA_11;
	}
	public boolean isJava12()
	{
		return compatibleVersions == Constants.JAVA_12;
	}
	public boolean isJava13()
	{
		return compatibleVersions == Constants.JAVA_13;
	}
	public boolean isJava14()
	{
		return compatibleVersions == Constants.JAVA_14;
	}
	public boolean isJava15()
	{
		return compatibleVersions == Constants.JAVA_15;
	}
	public boolean isJava16()
	{
		return compatibleVersions == Constants.JAVA_16;
	}
	public boolean isJava17()
	{
		return compatibleVersions == Constants.JAVA_17;
	}
	public boolean isJava18()
	{
		return compatibleVersions == Constants.JAVA_18;
	}
	public boolean isJava19()
	{
		return compatibleVersions == Constants.JAVA_19;
	}
	public boolean isJava20()
	{
		return compatibleVersions == Constants.JAVA_20;
	}
	public boolean isJava21()
	{
		return compatibleVersions == Constants.JAVA_21;
	}
	public boolean isJava22()
	{
		return compatibleVersions == Constants.JAVA_22;
	}
	/**
	 * Plus and Minus checks chain one version at a time; for example isJava8Plus on ORACLE_19
	 * walks isJava8, isJava9Plus and onward until isJava19 matches inside isJava19Plus.
	 */
	public boolean isJava6Plus()
	{
		return isJava6() || isJava7Plus();
	}
	public boolean isJava7Plus()
	{
		return isJava7() || isJava8Plus();
	}
	public boolean isJava7Minus()
	{
		return isJava7() || isJava6();
	}
	public boolean isJava8Plus()
	{
		return isJava8() || isJava9Plus();
	}
	public boolean isJava8Minus()
	{
		return isJava8() || isJava7Minus();
	}
	public boolean isJava9Plus()
	{
		return isJava9() || isJava10Plus();
	}
	public boolean isJava9Minus()
	{
		return isJava9() || isJava8Minus();
	}
	public boolean isJava10Plus()
	{
		return isJava10() || isJava11Plus();
	}
	public boolean isJava10Minus()
	{
		return isJava10() || isJava9Minus();
	}
	/**
	 * Versions 12 to 16 are tested directly here, then isJava17Plus covers 17 to 21.
	 */
	public boolean isJava11Plus()
	{
		return isJava11() 
				|| isJava12()
				|| isJava13()
				|| isJava14()
				|| isJava15()
				|| isJava16()
				|| isJava17Plus();
	}
	public boolean isJava11Minus()
	{
		return isJava11() || isJava10Minus();
	}
	public boolean isJava17Plus()
	{
		return isJava17() || isJava18Plus();
	}

	/**
	 * Tests 12 to 17 directly, then isJava11Minus covers 6 to 11.
	 */
	public boolean isJava17Minus()
	{
		return isJava12()
				|| isJava13()
				|| isJava14()
				|| isJava15()
				|| isJava16()
				|| isJava17()
				|| isJava11Minus();
	}
	
	public boolean isJava18Plus()
	{
		return isJava18()
				|| isJava19Plus();
	}
	public boolean isJava18Minus()
	{
		return isJava18()
				|| isJava17Minus();
	}
	public boolean isJava19Plus()
	{
		return isJava19()
				|| isJava20Plus();
	}
	public boolean isJava19Minus()
	{
		return isJava19()
				|| isJava18Minus();
	}
	public boolean isJava20Plus()
	{
		return isJava20()
				|| isJava21Plus();
	}
	public boolean isJava20Minus()
	{
		return isJava20()
				|| isJava19Minus();
	}
	public boolean isJava21Plus()
	{
		return isJava21();
	}
	public boolean isJava21Minus()
	{
		return isJava21()
				|| isJava20Minus();
	}
	public boolean isJava22Plus()
	{
		return isJava22();
	}
	/**
	 * Each JVM check tests a single bit, so entries built with ANY_JVM answer true to all five
	 * checks at once.
	 */
	public boolean isOracle()
	{
		return (compatibleJVMs & Constants.ORACLE_JVM) != 0;
	}
	public boolean isIBM()
	{
		return (compatibleJVMs & Constants.IBM_JVM) != 0;
	}
	public boolean isOpenJDK()
	{
		return (compatibleJVMs & Constants.OPENJDK_JVM) != 0;
	}
	public boolean isJRockit()
	{
		return (compatibleJVMs & Constants.JROCKIT_JVM) != 0;
	}
	public boolean isSAP()
	{
		return (compatibleJVMs & Constants.SAP_JVM) != 0;
	}
	
	/**
	 * Returns the JRE information for the host JRE. Throws a UnsupportedOperationException if the host JVM is not recognized.
	 * 
	 * @return JRE information for the host
	 * @exception UnsupportedOperationException if the host JVM is not recognized
	 */
	public static JREInfo getHostInfo()
	{
		// The result is cached in hostInfo after the first successful lookup; a failed lookup
		// leaves it null, so each later call repeats the probe and throws again.
		if (hostInfo == null)
		{
			// getJvmVersion returns -1 for an unrecognised spec version, which matches no branch
			// below and ends in the exception.
			int jvmVersion = getJvmVersion();

			// The "<unknown>" default contains none of the searched substrings, so a missing
			// property also leads to the exception.
			String jvmName = System.getProperty("java.vm.name", "<unknown>");
			// Branches are tried in this order and the first substring found wins; each branch
			// only covers the versions listed in it, so a name matching this first branch at
			// version 8 leaves hostInfo null.
			if (jvmName.contains("JRockit"))
			{
				if (jvmVersion == 6) hostInfo = JREInfo.JROCKIT_6;
			}
			else
				if (jvmName.contains("HotSpot"))
				{
					if (jvmVersion == 6) hostInfo = JREInfo.ORACLE_6;
					else if (jvmVersion == 7) hostInfo = JREInfo.ORACLE_7;
					else if (jvmVersion == 8) hostInfo = JREInfo.ORACLE_8;
					else if (jvmVersion == 9) hostInfo = JREInfo.ORACLE_9;
					else if (jvmVersion == 10) hostInfo = JREInfo.ORACLE_10;
					else if (jvmVersion == 11) hostInfo = JREInfo.ORACLE_11;
					else if (jvmVersion == 12) hostInfo = JREInfo.ORACLE_12;
					else if (jvmVersion == 13) hostInfo = JREInfo.ORACLE_13;
					else if (jvmVersion == 14) hostInfo = JREInfo.ORACLE_14;
					else if (jvmVersion == 15) hostInfo = JREInfo.ORACLE_15;
					else if (jvmVersion == 16) hostInfo = JREInfo.ORACLE_16;
					else if (jvmVersion == 17) hostInfo = JREInfo.ORACLE_17;
					else if (jvmVersion == 18) hostInfo = JREInfo.ORACLE_18;
					else if (jvmVersion == 19) hostInfo = JREInfo.ORACLE_19;
					else if (jvmVersion == 20) hostInfo = JREInfo.ORACLE_20;
					else if (jvmVersion == 21) hostInfo = JREInfo.ORACLE_21;
				}
				else
					if (jvmName.contains("IBM J9"))
					{
						if (jvmVersion == 6) hostInfo = JREInfo.IBM_6;
						else if (jvmVersion == 7) hostInfo = JREInfo.IBM_7;
						else if (jvmVersion == 8) hostInfo = JREInfo.IBM_8;
						else if (jvmVersion == 9) hostInfo = JREInfo.IBM_9;
					}
					else
						if (jvmName.contains("OpenJDK"))
						{
							if (jvmVersion == 6) hostInfo = JREInfo.OPENJDK_6;
							else if (jvmVersion == 7) hostInfo = JREInfo.OPENJDK_7;
							else if (jvmVersion == 8) hostInfo = JREInfo.OPENJDK_8;
							else if (jvmVersion == 9) hostInfo = JREInfo.OPENJDK_9;
							else if (jvmVersion == 10) hostInfo = JREInfo.OPENJDK_10;
							else if (jvmVersion == 11) hostInfo = JREInfo.OPENJDK_11;
							else if (jvmVersion == 12) hostInfo = JREInfo.OPENJDK_12;
							else if (jvmVersion == 13) hostInfo = JREInfo.OPENJDK_13;
							else if (jvmVersion == 14) hostInfo = JREInfo.OPENJDK_14;
							else if (jvmVersion == 15) hostInfo = JREInfo.OPENJDK_15;
							else if (jvmVersion == 16) hostInfo = JREInfo.OPENJDK_16;
							else if (jvmVersion == 17) hostInfo = JREInfo.OPENJDK_17;
							else if (jvmVersion == 18) hostInfo = JREInfo.OPENJDK_18;
							else if (jvmVersion == 19) hostInfo = JREInfo.OPENJDK_19;
							else if (jvmVersion == 20) hostInfo = JREInfo.OPENJDK_20;
							else if (jvmVersion == 21) hostInfo = JREInfo.OPENJDK_21;
						}
						else
							if (jvmName.contains("SAP"))
							{
								if (jvmVersion == 6) hostInfo = JREInfo.SAP_6;
								else if (jvmVersion == 7) hostInfo = JREInfo.SAP_7;
								else if (jvmVersion == 8) hostInfo = JREInfo.SAP_8;
								else if (jvmVersion == 9) hostInfo = JREInfo.SAP_9;
								else if (jvmVersion == 10) hostInfo = JREInfo.SAP_10;
							}
							
			// Reached with hostInfo still null when the name matched no branch or the version is
			// outside that branch's list.
			if (hostInfo == null)
			{
				String message = "Unknown JVM '" + jvmName + "' version '" + jvmVersion + "'"; 
				// The self-test hook receives the same message before the exception is thrown.
				BuiltInSelfTest.ENVIRONMENT.failIfEnabled(message);
				throw new UnsupportedOperationException(message);
			}
		}

		return hostInfo;
	}

	//----------------------------------------------------------
	// Implementation
	//----------------------------------------------------------

	/**
	 * Returns the major Java version the JVM is implementing.
	 * 
	 * @return Java major version in integer format
	 */
	private static int getJvmVersion()
	{
		// Maps java.specification.version to a plain major number; both "1.9" and "9" give 9,
		// while 6 to 8 are only recognised in the "1.x" form.
		String jvmVersion = System.getProperty("java.specification.version", "<unknown>");

		if (jvmVersion.equals("1.6"))
			return 6;
		if (jvmVersion.equals("1.7"))
			return 7;
		if (jvmVersion.equals("1.8"))
			return 8;
		if (jvmVersion.equals("1.9") || jvmVersion.equals("9"))
			return 9;
		if (jvmVersion.equals("10"))
			return 10;
		if (jvmVersion.equals("11"))
			return 11;
		if (jvmVersion.equals("12"))
			return 12;
		if (jvmVersion.equals("13"))
			return 13;
		if (jvmVersion.equals("14"))
			return 14;
		if (jvmVersion.equals("15"))
			return 15;
		if (jvmVersion.equals("16"))
			return 16;
		if (jvmVersion.equals("17"))
			return 17;
		if (jvmVersion.equals("18"))
			return 18;
		if (jvmVersion.equals("19"))
			return 19;
		if (jvmVersion.equals("20"))
			return 20;
		if (jvmVersion.equals("21"))
			return 21;

		BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Unknown JVM version '" + jvmVersion + "'");

		// -1 is outside every version list in getHostInfo, so a caller there always ends in
		// UnsupportedOperationException.
		return -1;
	}

	/**
	 * Constants: Version flags.
	 */
	private final static class Constants
	{
		/**
		 * One bit per spec version, from 0x1 for 6 up to 0x10000 for 22, which keeps all version
		 * bits below the JVM flags starting at 0x1000000 so the two kinds of flag never overlap.
		 */
		static final int JAVA_6 = 0x1;
		static final int JAVA_7 = 0x2;
		static final int JAVA_8 = 0x4;
		static final int JAVA_9 = 0x8;
		static final int JAVA_10 = 0x10;
		static final int JAVA_11 = 0x20;
		static final int JAVA_12 = 0x40;
		static final int JAVA_13 = 0x80;
		static final int JAVA_14 = 0x100;
		static final int JAVA_15 = 0x200;
		static final int JAVA_16 = 0x400;
		static final int JAVA_17 = 0x800;
		static final int JAVA_18 = 0x1000;
		static final int JAVA_19 = 0x2000;
		static final int JAVA_20 = 0x4000;
		static final int JAVA_21 = 0x8000;
		static final int JAVA_22 = 0x10000;
		/**
		 * 0x10000 - 1 = 0xFFFF, the sixteen bits for 6 through 21.
		 */
		static final int JAVA_6_TO_21 = JAVA_22 - 1;
		/**
		 * JAVA_11 - 1 = 0x1F covers the bits for 6 to 10; clearing them from 0xFFFF leaves 0xFFE0,
		 * the bits for 11 through 21.
		 */
		static final int JAVA_11_TO_21 = JAVA_6_TO_21 & ~(JAVA_11 - 1);

		static final int ORACLE_JVM = 0x1000000;
		static final int IBM_JVM = 0x2000000;
		static final int OPENJDK_JVM = 0x4000000;
		static final int JROCKIT_JVM = 0x8000000;
		static final int SAP_JVM = 0x10000000;
		/**
		 * 0x1F000000, all five JVM bits.
		 */
		static final int ANY_JVM = ORACLE_JVM | IBM_JVM | OPENJDK_JVM | JROCKIT_JVM | SAP_JVM;
	}

	/**
	 * Both masks are stored first because the isJavaN calls below read compatibleVersions; the
	 * chain then sets the class-file major version, which rises by one per release from 50 for
	 * Java 6 to 65 for Java 21.
	 */
	JREInfo(int versions, int jvms)
	{
		this.compatibleVersions = versions;
		this.compatibleJVMs = jvms;

		if (isJava6()) {
			specVersion = "1.6";
			majorClassVersion = 50;
		} else
		if (isJava7()) {
			specVersion = "1.7";
			majorClassVersion = 51;
		} else
		if (isJava8()) {
			specVersion = "1.8";
			majorClassVersion = 52;
		} else
		if (isJava9()) {
			specVersion = "9";
			majorClassVersion = 53;
		} else
		if (isJava10()) {
			specVersion = "10";
			majorClassVersion = 54;
		} else
		if (isJava11()) {
			specVersion = "11";
			majorClassVersion = 55;
		} else
		if (isJava12()) {
			specVersion = "12";
			majorClassVersion = 56;
		} else
		if (isJava13()) {
			specVersion = "13";
			majorClassVersion = 57;
		} else
		if (isJava14()) {
			specVersion = "14";
			majorClassVersion = 58;
		} else
		if (isJava15()) {
			specVersion = "15";
			majorClassVersion = 59;
		} else
		if (isJava16()) {
			specVersion = "16";
			majorClassVersion = 60;
		} else
		if (isJava17()) {
			specVersion = "17";
			majorClassVersion = 61;
		} else
		if (isJava18()) {
			specVersion = "18";
			majorClassVersion = 62;
		} else
		if (isJava19()) {
			specVersion = "19";
			majorClassVersion = 63;
		} else
		if (isJava20()) {
			specVersion = "20";
			majorClassVersion = 64;
		} else
		if (isJava21()) {
			specVersion = "21";
			majorClassVersion = 65;
		} else
		{
			// Any mask with more than one version bit lands here, giving "unknown" and 0; this
			// branch also makes sure both final fields are assigned on every path.
			specVersion = "unknown";		
			majorClassVersion = 0;
		}

	}

	/**
	 * Bits from the JAVA_* constants, several of them for range entries.
	 */
	private final int compatibleVersions;
	/**
	 * Bits from the *_JVM constants.
	 */
	private final int compatibleJVMs;
	private final String specVersion;
	private final int majorClassVersion;

	/**
	 * Shared cache for getHostInfo; it stays null until a lookup succeeds.
	 */
	private static JREInfo hostInfo = null;
}
