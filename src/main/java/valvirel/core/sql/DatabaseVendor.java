/*
 * Maps names to database dialects. fromParameter matches vendorName exactly, ignoring case.
 * fromProductName trims and lowercases a product name and returns the first constant, in
 * declaration order, whose vendorName or one of whose prefixes begins it.
 */
package valvirel.core.sql;

import java.util.Locale;

public enum DatabaseVendor {

	ORACLE("oracle"), MYSQL("mysql"), MARIADB("mariadb"),

	MSSQL("mssql", "microsoft sql server"), DB2("db2"), SYBASE("sybase", "adaptive server enterprise", "ase", "sql server"),

	POSTGRES("postgres", "postgresql");

	public static final String ANY = "any";
	public static final DatabaseVendor[] CACHED_VALUES = DatabaseVendor.values();

	private String vendorName;
	private String[] productNamePrefixes;

	private DatabaseVendor(String vendorName, String... productNamePrefixes) {
		this.vendorName = vendorName;
		this.productNamePrefixes = productNamePrefixes;
	}

	/**
	 * Constants given only a vendor name use this constructor, so productNamePrefixes may be null.
	 */
	private DatabaseVendor(String vendorName) {
		this.vendorName = vendorName;
		this.productNamePrefixes = null;
	}

	public static DatabaseVendor fromParameter(String param) {
		if (param == null)
			return null;
		for (DatabaseVendor vendor : CACHED_VALUES) {
			if (vendor.vendorName.equalsIgnoreCase(param))
				return vendor;
		}
		return null;
	}

	@Override
	public String toString() {
		return this.vendorName;
	}

	/**
	 * Order decides ties: "sql server" maps to SYBASE, and "Microsoft SQL Server" maps to MSSQL.
	 */
	static DatabaseVendor fromProductName(String name) {
		if (name == null)
			return null;
		name = name.trim();
		name = name.toLowerCase(Locale.ROOT);// locale-independent, e.g. for turkish locale

		for (DatabaseVendor vendor : CACHED_VALUES) {
			if (name.startsWith(vendor.vendorName))
				return vendor;
			if (vendor.productNamePrefixes != null) {
				for (String productName : vendor.productNamePrefixes) {
					if (name.startsWith(productName))
						return vendor;
				}
			}
		}
		return null;
	}

}
