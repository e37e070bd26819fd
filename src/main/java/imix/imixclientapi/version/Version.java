package imix.imixclientapi.version;

/**
 * Version of the client API, the same as the version in pom.xml.
 */
public final class Version
{
	/**
	 * Must equal the version in pom.xml; nothing here reads it from there.
	 */
	public static final String VERSION = "1.0.0";

	private Version()
	{
	}
}
