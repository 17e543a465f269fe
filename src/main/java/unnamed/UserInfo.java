/*
 * A ContactEntry that also stores a password given at construction.
 */
package unnamed;

public class UserInfo extends ContactEntry
{
	public String password="";

	public UserInfo(String username,String nickname,byte type,String password,Account account)
	{
		super(type,username,nickname,account);
		this.password=password;
	}
}
