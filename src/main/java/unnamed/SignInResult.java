/*
 * Carries a sign-in outcome: both keys and the name, with status 0 only when both keys are set,
 * otherwise 3 or the given failure code.
 */
package unnamed;

public class SignInResult
{
    public byte[] authKey   = null;
    public byte[] cipherKey = null;
    public String name;
    public int status;

    /**
     * Status 0 here becomes 3, since success needs both authKey and cipherKey.
     */
    public SignInResult( int status )
    {
        this.status = status != 0 ? status : 3;
    }

    public SignInResult( byte[] authKey, byte[] cipherKey, String name )
    {
        this.authKey = authKey;
        this.cipherKey = cipherKey;
        this.name = name;
        status = ( null != this.authKey && null != this.cipherKey ) ? 0 : 3;
    }
}
