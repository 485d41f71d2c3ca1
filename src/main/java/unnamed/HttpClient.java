package unnamed;

/**
 * HTTP connection made with its listener and, optionally, the body of its first exchange
 * (ConnectWorker's login packet).
 */
public class HttpClient extends HttpTransport {
    public HttpClient() {
    }

    public HttpClient(ConnectionListener listener) {
        setListener(listener);
    }

    /**
     * Queues the bytes as a request frame; it goes out with the first exchange.
     */
    public void setBody(byte[] body, int len) {
        send(body, len);
    }
}
