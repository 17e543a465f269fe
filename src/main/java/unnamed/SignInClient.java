/*
 * Signs in over HTTP with a two-request challenge exchange. signIn derives chained hex hashes from
 * the password and calls trySignIn to fetch a "Challenge" header from /ha/ch/?username=.... It
 * then sends the username with a response built from that challenge and reads nsg_oid and
 * nsg_skey, decrypting the key with a StreamCipher. trySignIn stores challengeValue and signIn
 * consumes it. portSuffix, the byte counters and cancelRequested persist between calls, and signIn
 * clears cancelRequested after the challenge phase.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.pki.CertificateException;

public class SignInClient {
    /**
     * Created on each successful second request, keyed by the bytes of the second-level password
     * hash.
     */
    private static StreamCipher cipher                = null;
    /**
     * Either "" or ":8080", placed between host and path in both request URLs.
     */
    private static String       portSuffix            = "";
    /**
     * Running totals of URL characters sent and header characters received; nothing here resets
     * them.
     */
    public  static int          sentBytes             = 0;
    public  static int          receivedBytes         = 0;
    /**
     * Checked before each challenge attempt; when set, trySignIn returns 4.
     */
    public static boolean cancelRequested;
    /**
     * Set by a successful trySignIn and cleared by signIn once the response has been built from
     * it.
     */
    private static String challengeValue;
    /**
     * Requests the sign-in challenge, trying each available transport in turn.
     * Returns 0 on success, otherwise an error code.
     */
    private static int trySignIn(String user,String pass,String addr)
    {
        // Index tried on each pass: 0 first, then the previously used index if it is positive,
        // then 1, then upward by one. The loop stops once the index reaches Defaults.getFlags().
        byte port = -1;
        int err = 0;
        boolean flag = false;
        int previousPort = Defaults.getSentinel();
        do
        {
            if(port >= Defaults.getFlags())
                break;
            // When DalsaTix reports no support, status 0 is set and the method returns 7 without
            // trying further.
            if(!DalsaTix.isSupported())
            {
                SyncManager.setStatus(0, null);
                return 7;
            }
            if(cancelRequested)
            {
                return 4;
            }
            if(port == -1)
                port = 0;
            else if(port == 0 && previousPort > 0)
                port = (byte)previousPort;
            else if(!flag)
            {
                flag = true;
                port = 1;
            } else
            {
                port++;
            }
            if(port < Defaults.getFlags())
            {
                err = 0;
                Defaults.setFlags(port);
                try
                {
                    // The URL is host, optional port suffix, path, the username query, and then
                    // whatever Defaults.getName() returns.
                    String baseUrl = "http://" + addr + portSuffix + "/ha/ch/";
                    String query = "username=" + user;
                    String url = baseUrl + "?" + query;
                    url = url + Defaults.getName();
                    sentBytes += url.length();
                    HttpConnection connection = null;
                    int cnt = 0;
                    // While the thread count is at the device limit, it sleeps 2 seconds between
                    // checks. On the tenth check it gives up with error 3, after nine sleeps (18
                    // seconds).
                    while(Thread.activeCount() >= DeviceProfile.getMaxThreads()) 
                    {
                        cnt++;
                        if(cnt >= 10)
                        {
                            SyncManager.setStatus(6, "System error: Too many threads, cannot continue SignIn");
                            return 3;
                        }
                        StringUtils.sleep(2000L);
                    }
                    // The third argument asks Connector for timeout exceptions, which arrive here
                    // as InterruptedIOException.
                    connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                    if(connection == null)
                    {
                      SyncManager.setStatus(1, null);
                      err = 7;
                    }
                    else
                    {
                      try
                      {
                        connection.setRequestProperty("Cache-Control", "no-cache");
                        connection.setRequestMethod("GET");
                        int responseCode = 0;
                        try
                        {
                          // The current thread is registered with Defaults only for the blocking
                          // response call, and only when getName() is non-empty.
                          Defaults.attachThread(Defaults.getName().equals("") ? null : Thread.currentThread());
                          responseCode = connection.getResponseCode();
                          Defaults.attachThread(null);
                        }
                        catch(InterruptedIOException e)
                        {
                          err = 4;
                        }
                        catch(IOException e)
                        {
                          SyncManager.setStatus(2, null);
                          err = 7;
                        }
                        catch(Throwable e)
                        {
                          err = 9;
                        }
                        // A 200 response carrying a Challenge header ends the search with 0. A
                        // missing header or any other status gives 7, with status 1 set unless an
                        // error status is already present.
                        if(err == 0 && responseCode == HttpConnection.HTTP_OK)
                        {
                          challengeValue = connection.getHeaderField("Challenge");
                          if(challengeValue == null)
                          {
                            if(!SyncManager.hasStatusError())
                              SyncManager.setStatus(1, null);
                            err = 7;
                          } else
                          {
                            receivedBytes += challengeValue.length();
                            Defaults.clear();
                            return 0;
                          }
                        } else
                        if(err == 0)
                        {
                          if(!SyncManager.hasStatusError())
                              SyncManager.setStatus(1, null);
                            err = 7;
                        }
                        // The continue still runs the finally block, so each connection is closed
                        // before the next index is tried.
                        continue;
                      }
                      finally
                      {
                            try
                            {
                              if(connection != null)
                                  connection.close();
                            }
                            catch(Exception e)
                            {}
                        }
                    }
                    continue;
                }
                catch(ConnectionNotFoundException e)
                {
                  if(!SyncManager.hasStatusError())
                      SyncManager.setStatus(1, null);
                  err = 4;
                }
                catch(SecurityException e)
                {
                  err = 6;
                }
                catch(CertificateException e)
                {
                  err = 6;
                }
                catch(IOException e)
                {
                  SyncManager.setStatus(2, null);
                  err = 7;
                }
            }
        } while(true);
        // Returns the code from the last attempt, or 0 if no index was tried.
        return err;
    }
    
    public static SignInResult signIn(String userName,String userPassword,String addr)
    {
        String  userCipherPass = null;
        String  userChallengePass = null;
        HttpConnection httpconnection = null;
        int err = 0;
        // Three chained hex hashes: passwordHash hashes the password, userCipherPass hashes
        // passwordHash, and userChallengePass hashes the first passwordHash.length() bytes of
        // userCipherPass.
        String passwordHash = StringUtils.toHex(StringUtils.hashBytes(userPassword.getBytes(), 0, userPassword.length()));
        userCipherPass = StringUtils.toHex(StringUtils.hashBytes(passwordHash.getBytes(), 0, passwordHash.length()));
        userChallengePass = StringUtils.toHex(StringUtils.hashBytes(userCipherPass.getBytes(), 0, passwordHash.length()));
        // When bit 7 of saved flag 9 is set, the first attempt already uses :8080.
        if(SaveStore.getBitFlag((short)9, (byte)7))
            portSuffix = ":8080";
        else
            portSuffix = "";
        try
        {
            String name = "username=" + userName;
            httpconnection = null;
          try
          {
          err = trySignIn(userName,userPassword,addr);
          // A cancel (4 with cancelRequested still set) is not retried on :8080.
          if((err == 7 || err == 4) && !cancelRequested && StringUtils.isEmpty(portSuffix))
          {
            portSuffix = ":8080";
            err = trySignIn(userName,userPassword,addr);
          }
          // Cleared after the challenge phase whether or not it succeeded, so a later sign-in
          // starts uncancelled.
          cancelRequested = false;
          if(err == 0)
          {
            // A success through :8080 sets bits 7 and 0 of flag 9, so later sign-ins start on that
            // port.
            if(!StringUtils.isEmpty(portSuffix))
            {
              SaveStore.setBitFlag((short)9, (byte)7, true);
              SaveStore.setBitFlag((short)9, (byte)0, true);
            }
                // The response sent is userChallengePass followed by the hex hash of the
                // challenge.
                byte challengeHash[] = StringUtils.hashBytes(challengeValue.getBytes(), 0, challengeValue.length());
                String challengeResponse = userChallengePass + StringUtils.toHex(challengeHash);
                challengeValue = null;
                if(httpconnection != null)
                  httpconnection.close();
                String credentials = name + "&pwd=" + challengeResponse;
                String url = "http://" + addr + portSuffix + "/ha/ch/" + "?" + credentials;
                url = url + Defaults.getName();
                String keyText = null;
                String oid = "", skey = "";
                sentBytes += url.length();
                byte authKey[] = null;
                byte finalKey[] = null;
                int cnt = 0;
                while(Thread.activeCount() >= DeviceProfile.getMaxThreads())
                {
                  cnt++;
                  if(cnt >= 10)
                  {
                    SyncManager.setStatus(6, "System error: Too many threads, cannot continue SignIn");
                    return new SignInResult(3);
                  }
                  StringUtils.sleep(2000L);
                }
                httpconnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                if(httpconnection == null)
                  return new SignInResult(7);
                httpconnection.setRequestProperty("Cache-Control", "no-cache");
                httpconnection.setRequestMethod("GET");
                int responseCode = 0;
                // If the response call throws, responseCode stays 0, so no status branch matches
                // and the error code set in the catch is kept.
                try
                {
                  responseCode = httpconnection.getResponseCode();
                }
                catch(InterruptedIOException e)
                {
                  SyncManager.setStatus(5, null);
                  err = 4;
                }
                catch(Throwable e)
                {
                  SyncManager.setStatus(6, StringUtils.describe(e));
                  err = 7;
                }
                if(responseCode == HttpConnection.HTTP_OK)
                {
                  try
                  {
                    // A missing header makes oid or skey null, and the resulting exception, like a
                    // non-numeric oid, leaves err at 3. oid becomes an 8-byte authKey. skey is
                    // Base64-decoded, decrypted, and then converted through an ISO-8859-1 string
                    // by stringToBytes.
                    oid = httpconnection.getHeaderField("nsg_oid");
                    receivedBytes += oid.length();
                    skey = httpconnection.getHeaderField("nsg_skey");
                    receivedBytes += skey.length();
                    authKey = StringUtils.longToBytes(Long.parseLong(oid));
                    cipher = new StreamCipher(userCipherPass.getBytes());
                    finalKey = Base64Codec.decode(skey);
                    finalKey = cipher.decrypt(finalKey);
                    keyText = new String(finalKey, 0, finalKey.length, "ISO-8859-1");
                    finalKey = null;
                    finalKey = StringUtils.stringToBytes(keyText);
                  }
                  catch(Exception e)
                  {
                    err = 3;
                  }
                  if(err == 0)
                    return new SignInResult(authKey, finalKey, oid);
                } else
                if(responseCode == 402)
                {
                  err = 11;
                } else
                if(responseCode == HttpConnection.HTTP_UNAUTHORIZED)
                {
                  err = 5;
                } else
                if(responseCode == HttpConnection.HTTP_BAD_REQUEST)
                {
                  SyncManager.setStatus(3, null);
                  err = 7;
                } else
                if(responseCode == HttpConnection.HTTP_INTERNAL_ERROR)
                {
                  err = 9;
                } else
                if(err == 0)
                {
                  err = 9;
                }
          }
          }
          finally
          {
            try
            {
              if(httpconnection != null)
                httpconnection.close();
            }
            catch(Exception e)
            {}
          }
        }
        catch(ConnectionNotFoundException e)
        {
            err = 4;
        }
        catch(SecurityException e)
        {
            err = 6;
        }
        catch(CertificateException e)
        {
            err = 6;
        }
        catch(IOException e)
        {
          SyncManager.setStatus(2, null);
          err = 7;
        }
        // Reached on every failure path, including a nonzero result from the challenge phase,
        // which skips the second request.
        return new SignInResult(err);
    }
}
