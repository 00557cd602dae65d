/*
 * Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has: the same setup as the platform's
 * (60 s timeouts, no stale check, redirects off unless the caller turns them on, the given user agent) over the
 * DefaultHttpClient of Apache httpclient 4.5. Only the members the SDK calls.
 *
 * It uses the classic (pre-4.3) httpclient API on purpose: android-all carries its own copies of a few
 * org.apache.http classes (params.HttpParams, params.HttpConnectionParams, conn.scheme.SocketFactory,
 * conn.ssl.SSLSocketFactory, ...), and under Robolectric those win over httpclient's. The classic client only
 * needs members they have, while httpclient 4.5's HttpClientBuilder needs fields they lack.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final DefaultHttpClient delegate;

    private AndroidHttpClient(DefaultHttpClient delegate) {
        this.delegate = delegate;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // Unlike the platform's AndroidHttpClient, no request interceptor is added that throws
        // when a request runs on the main thread, so a request made from the UI thread goes
        // through here where the platform would throw.
        return new AndroidHttpClient(new DefaultHttpClient(new PoolingClientConnectionManager(schemes), params));
    }

    public HttpParams getParams() {
        return delegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    /** Releases the client's connections. */
    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
