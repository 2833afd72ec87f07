/*
 * Builds a vendor-specific SQLSyntaxVerifier from a vendor and an array of setting keys. Each key
 * is first checked against the keys that vendor accepts, and an unknown key raises
 * IllegalArgumentException. Each accepted key that is present then switches its mode on, since
 * only presence matters. Vendors without settings ignore the array entirely.
 */
package valvirel.core.sql;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import valvirel.core.tainting.TaintInformationService;

public final class SQLSyntaxVerifierFactory {
	
	private static final String MYSQL_ANSI_QUOTES = "ansiquotes";
	private static final String MYSQL_NO_BACKSLASH_ESCAPES = "nobackslashescapes";
	/**
	 * MySQL and MariaDB accept only these two keys; for example {"ansiquotes"} turns ANSI quotes
	 * on and leaves backslash escapes enabled.
	 */
	private static final Collection<String> MYSQL_SPECIFIC_KEYS = Arrays.asList(new String[] { MYSQL_ANSI_QUOTES, MYSQL_NO_BACKSLASH_ESCAPES });
	
	private static final String TSQL_QUOTED_IDENTIFIER_MODE = "quotedIdentifierMode";
	private static final Collection<String> TSQL_SPECIFIC_KEYS = Collections.singleton(TSQL_QUOTED_IDENTIFIER_MODE);
	
	/**
	 * Holds the same text as the T-SQL key but is checked separately, only for Sybase.
	 */
	private static final String SYBASE_QUOTED_IDENTIFIER_MODE = "quotedIdentifierMode";
	private static final Collection<String> SYBASE_SPECIFIC_KEYS = Collections.singleton(SYBASE_QUOTED_IDENTIFIER_MODE);

    /**
     * Oracle, DB2 and Postgres never check the settings, so any keys pass for them. A vendor
     * outside the switch returns null, and a null vendor throws NullPointerException from the enum
     * switch.
     */
    public static SQLSyntaxVerifier<? extends Token> getSyntaxVerifier(DatabaseVendor databaseVendor, String[] sqlSettingsKeys, TaintInformationService taintInformationService) {
		SQLSyntaxVerifier<? extends Token> verifier = null;
		switch (databaseVendor) {
		case ORACLE:
			verifier = new OracleSQLSyntaxVerifier(taintInformationService);
			break;
		case MYSQL:
		// MariaDB reuses the MySQL verifier but passes its own vendor value to it.
		case MARIADB:
			verifySettings(sqlSettingsKeys, MYSQL_SPECIFIC_KEYS);
			boolean mysqlAnsiQuotes = isSettingOn(sqlSettingsKeys, MYSQL_ANSI_QUOTES);
			boolean mysqlNoBackSlashEscapes = isSettingOn(sqlSettingsKeys, MYSQL_NO_BACKSLASH_ESCAPES);
			verifier = new MySQLSyntaxVerifier(mysqlNoBackSlashEscapes, mysqlAnsiQuotes, databaseVendor, taintInformationService);
			break;
		case MSSQL:
			verifySettings(sqlSettingsKeys, TSQL_SPECIFIC_KEYS);
			boolean tsqlQuotedIdentifiers = isSettingOn(sqlSettingsKeys, TSQL_QUOTED_IDENTIFIER_MODE);
			verifier = new TransactSQLSyntaxVerifier(tsqlQuotedIdentifiers, taintInformationService);
			break;
		case DB2:
			verifier = new DB2SyntaxVerifier(taintInformationService);
			break;
		case SYBASE:
			verifySettings(sqlSettingsKeys, SYBASE_SPECIFIC_KEYS);
			boolean sybaseQuotedIdentifiers = isSettingOn(sqlSettingsKeys, SYBASE_QUOTED_IDENTIFIER_MODE);
			verifier = new SybaseSyntaxVerifier(sybaseQuotedIdentifiers, taintInformationService);
			break;
		case POSTGRES:
			verifier = new PostgresSyntaxVerifier(taintInformationService);
			break;
		default:
			break;
		}
		return verifier;
	}
	
	/**
	 * An empty array passes. Duplicate keys also pass, because only membership is tested.
	 */
	private static void verifySettings(String[] userSettings, Collection<String> dbSpecificKeys) {
		for (String key : userSettings) {
			if (!dbSpecificKeys.contains(key)) {
				throw new IllegalArgumentException("An invalid setting " + key + " for a SQL vendor was provided.");
			}
		}
	}
	
	/**
	 * Matching is exact and case-sensitive, so "AnsiQuotes" would already have failed validation.
	 */
	private static boolean isSettingOn(String[] userSettings, String setting) {
		for (String conf : userSettings) {
			if (setting.equals(conf)) {
				return true;
			}
		}
		return false;
	}

}
