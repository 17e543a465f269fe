package unnamed;

public class SignInResult
{
    public byte[] data      = null;
    public byte[] signature = null;
    public String name;
    public int status;

    /**
     * Status 0 here becomes 3, since success needs both data and signature.
     */
    public SignInResult( int status )
    {
        this.status = status != 0 ? status : 3;
    }

    public SignInResult( byte[] data, byte[] signature, String name )
    {
        this.data = data;
        this.signature = signature;
        this.name = name;
        status = ( null != this.data && null != this.signature ) ? 0 : 3;
    }
}
