package unnamed;

/**
 * User profile stored as a contact entry whose byte argument is passed on as its type.
 */
public class UserInfo extends ContactEntry
{
	public String statusText="";

	public UserInfo(String username,String nickname,byte name,String statusText,Contact icon)
	{
		super(name,username,nickname,icon);
		this.statusText=statusText;
	}
}
