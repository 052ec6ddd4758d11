/*
 * Opens URL connections: for one protocol, the URL text minus a prefix is parsed as an inner URL
 * and wrapped in a PojoConnection; otherwise it delegates.
 */
package es.zensavia.transport.pojo;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	@Override
    protected URLConnection openConnection(URL url) throws IOException {
        if( url.getProtocol().equals( StringDecoder.decode("") ) ) {
        	// Drops the first five characters of the full URL text; the rest must parse as a URL,
        	// or MalformedURLException propagates.
        	URL innerUrl = new URL( url.toString().substring( 5 ) );
            return new PojoConnection( innerUrl );
        }
        else return url.openConnection();
    }
	
}
