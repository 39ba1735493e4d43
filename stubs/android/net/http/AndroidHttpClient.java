// Replacement for the legacy android.net.http.AndroidHttpClient (gone from the Android SDK), built
// over Apache httpclient 4.5. Like the old class it sends the given User-Agent, times out after 60
// seconds, follows no redirects unless HANDLE_REDIRECTS is set through getParams(), and close()
// shuts its connections down.
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

import java.io.IOException;

public final class AndroidHttpClient {
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    private final DefaultHttpClient delegate;

    private AndroidHttpClient(HttpParams params) {
        delegate = new DefaultHttpClient(params);
    }

    /** A new client whose requests carry userAgent; close it when done. */
    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
        params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
        params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        return new AndroidHttpClient(params);
    }

    /** The client's parameters; changes apply to the requests that follow. */
    public HttpParams getParams() {
        return delegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return delegate.execute(request);
    }

    /** Shuts the connections down; a response not yet read can no longer be read. */
    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
