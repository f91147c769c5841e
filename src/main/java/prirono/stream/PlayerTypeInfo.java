package prirono.stream;

/**
 * One added media player, as sent in the playertype message.
 */
public final class PlayerTypeInfo {
	public final String id;
	public final String name;
	public final String version;

	PlayerTypeInfo(String id, String name, String version) {
		this.id = id;
		this.name = name;
		this.version = version;
	}
}
