package unnamed;

/**
 * A target for command keys: App and Screen hand a chosen command id to handleCommand.
 */
public interface Selectable
{
	boolean handleCommand( int key );

	boolean isSelected();

	/**
	 * The selected flag is kept by the implementer; this interface only reads and sets it.
	 */
	void setSelected( boolean selected );
}
