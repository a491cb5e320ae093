/*
 * Checks TLS host names by passing each call to a freshly created Apache HttpClient
 * DefaultHostnameVerifier.
 */
package sand.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

class  memberCenterHostnameVerifier  implements  HostnameVerifier  {

	   public  boolean  verify(String s, SSLSession sslsession)  {

	      return   new DefaultHostnameVerifier().verify(s, sslsession) ;

	   }

	}
