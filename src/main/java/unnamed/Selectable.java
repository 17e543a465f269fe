package unnamed;

/**
 * A target for command keys: App and Screen hand a chosen command id to isSelectableAt.
 */
public interface Selectable
{
	boolean isSelectableAt( int key );

	boolean isSelected();

	void setSelected( boolean selected );
}
