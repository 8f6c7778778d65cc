// Stand-in for DNS/TLS of the fleet hosts: routes them to the loopback FleetServer (JVM level).
package device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for DNS and TLS of the fleet API: routes the app's two hosts, fleet-api.example and
 * fleet.example (http or https), to the loopback FleetServer, at the JVM level, with the app's
 * URLs unchanged. Installs a URLStreamHandlerFactory once per JVM (guarded by the System property
 * {@value #INSTALLED}, since Robolectric may load this class in several class loaders); the port
 * is read from the System property {@value #PORT} on every connection, so the latest
 * FleetServer.start() wins. Other hosts get the JDK's own handlers.
 *
 * Fleet connections are a small HTTP/1.1 client of their own (a plain HttpURLConnection, which
 * Volley's HurlStack accepts for https when it has no SSLSocketFactory) so that PATCH, which the
 * JDK's HttpURLConnection refuses, reaches the server as the app sends it.
 */
public final class FleetRouting {

    public static final String PORT = "device.fleet.port";
    public static final String INSTALLED = "device.fleet.routing";
    public static final String[] HOSTS = {"fleet-api.example", "fleet.example"};

    private FleetRouting() {
    }

    /** Points the fleet hosts at this port and installs the handler factory if no loader has. */
    public static synchronized void install(int port) {
        System.setProperty(PORT, String.valueOf(port));
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        try {
            // Made before the factory exists, so they carry the JDK's default handlers.
            final URL httpBase = new URL("http://localhost/");
            final URL httpsBase = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> {
                if ("http".equals(protocol)) {
                    return new Handler(httpBase);
                }
                if ("https".equals(protocol)) {
                    return new Handler(httpsBase);
                }
                return null;
            });
            System.setProperty(INSTALLED, "true");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isFleetHost(String host) {
        for (String h : HOSTS) {
            if (h.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    static final class Handler extends URLStreamHandler {
        private final URL base;

        Handler(URL base) {
            this.base = base;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            String port = System.getProperty(PORT);
            if (port != null && isFleetHost(u.getHost())) {
                // For fleet hosts the proxy argument is dropped and the loopback server is always
                // dialled directly, whereas the JDK handler would route through the given proxy;
                // usingProxy below likewise always reports false.
                return new LoopbackConnection(u, Integer.parseInt(port));
            }
            // Same protocol as base, so the new URL takes base's JDK handler.
            URL plain = new URL(base, u.toExternalForm());
            return proxy == null ? plain.openConnection() : plain.openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return "https".equals(base.getProtocol()) ? 443 : 80;
        }
    }

    /** One request/response exchange with the loopback server; the body is buffered. */
    static final class LoopbackConnection extends HttpURLConnection {
        private final int port;
        private ByteArrayOutputStream requestBody;
        private int status = -1;
        private String statusMessage;
        private final Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
        private final List<String[]> headerList = new ArrayList<>();
        private byte[] responseBody = new byte[0];

        LoopbackConnection(URL url, int port) {
            super(url);
            this.port = port;
        }

        @Override
        public void setRequestMethod(String m) throws ProtocolException {
            if ("PATCH".equals(m)) {
                if (connected) {
                    throw new ProtocolException("Can't reset method: already connected");
                }
                method = m;
            } else {
                super.setRequestMethod(m);
            }
        }

        @Override
        public void connect() {
            // Unlike the JDK's HttpURLConnection, whose connect opens the socket and sends nothing
            // else, this only marks the connection as connected; no socket exists until the first
            // call that needs the response (getResponseCode, getInputStream, a header getter),
            // which then sends the whole request at once.
            connected = true;
        }

        /**
         * Does nothing, unlike the JDK connection, which closes its socket here; each exchange has
         * already closed its own socket before any response value is returned.
         */
        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (status != -1) {
                throw new ProtocolException("Cannot write output after reading input.");
            }
            if (requestBody == null) {
                requestBody = new ByteArrayOutputStream();
            }
            return requestBody;
        }

        private synchronized void exchange() throws IOException {
            if (status != -1) {
                return;
            }
            Map<String, List<String>> properties = getRequestProperties();
            connected = true;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), getConnectTimeout());
                socket.setSoTimeout(getReadTimeout());
                byte[] body = requestBody == null ? new byte[0] : requestBody.toByteArray();
                String file = url.getFile().isEmpty() ? "/" : url.getFile();
                StringBuilder head = new StringBuilder();
                head.append(method).append(' ').append(file).append(" HTTP/1.1\r\n");
                head.append("Host: ").append(url.getHost()).append("\r\n");
                for (Map.Entry<String, List<String>> e : properties.entrySet()) {
                    if (e.getKey() == null || e.getKey().equalsIgnoreCase("Content-Length")
                            || e.getKey().equalsIgnoreCase("Connection") || e.getKey().equalsIgnoreCase("Host")) {
                        continue;
                    }
                    for (String v : e.getValue()) {
                        head.append(e.getKey()).append(": ").append(v).append("\r\n");
                    }
                }
                head.append("X-Forwarded-Proto: ").append(url.getProtocol()).append("\r\n");
                head.append("Content-Length: ").append(body.length).append("\r\n");
                head.append("Connection: close\r\n\r\n");
                OutputStream out = socket.getOutputStream();
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                readResponse(socket.getInputStream());
            }
        }

        private void readResponse(InputStream in) throws IOException {
            String statusLine = readLine(in);
            if (statusLine == null || !statusLine.startsWith("HTTP/")) {
                throw new IOException("Bad response from fleet server: " + statusLine);
            }
            String[] parts = statusLine.split(" ", 3);
            int code = Integer.parseInt(parts[1]);
            statusMessage = parts.length > 2 ? parts[2] : "";
            responseHeaders.put(null, Collections.singletonList(statusLine));
            int length = -1;
            boolean chunked = false;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                headerList.add(new String[]{name, value});
                responseHeaders.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                if (name.equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("Transfer-Encoding") && value.equalsIgnoreCase("chunked")) {
                    chunked = true;
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (chunked) {
                while (true) {
                    String size = readLine(in);
                    int n = size == null ? 0 : Integer.parseInt(size.split(";")[0].trim(), 16);
                    if (n == 0) {
                        break;
                    }
                    data.write(in.readNBytes(n));
                    readLine(in);
                }
            } else if (length >= 0) {
                data.write(in.readNBytes(length));
            } else {
                in.transferTo(data);
            }
            responseBody = data.toByteArray();
            responseCode = code;
            responseMessage = statusMessage;
            status = code;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    break;
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            if (c == -1 && line.size() == 0) {
                return null;
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        @Override
        public int getResponseCode() throws IOException {
            exchange();
            return status;
        }

        @Override
        public String getResponseMessage() throws IOException {
            exchange();
            return statusMessage;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            exchange();
            if (status == 404 || status == 410) {
                throw new FileNotFoundException(url.toString());
            }
            if (status >= 400) {
                throw new IOException("Server returned HTTP response code: " + status + " for URL: " + url);
            }
            return new ByteArrayInputStream(responseBody);
        }

        @Override
        public InputStream getErrorStream() {
            return status >= 400 ? new ByteArrayInputStream(responseBody) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                exchange();
            } catch (IOException e) {
                return Collections.emptyMap();
            }
            return Collections.unmodifiableMap(responseHeaders);
        }

        @Override
        public String getHeaderField(String name) {
            try {
                exchange();
            } catch (IOException e) {
                return null;
            }
            if (name == null) {
                return responseHeaders.get(null).get(0);
            }
            String found = null;
            for (String[] h : headerList) {
                if (h[0].equalsIgnoreCase(name)) {
                    found = h[1];
                }
            }
            return found;
        }

        @Override
        public String getHeaderFieldKey(int n) {
            try {
                exchange();
            } catch (IOException e) {
                return null;
            }
            return n >= 1 && n <= headerList.size() ? headerList.get(n - 1)[0] : null;
        }

        @Override
        public String getHeaderField(int n) {
            try {
                exchange();
            } catch (IOException e) {
                return null;
            }
            if (n == 0) {
                return responseHeaders.get(null).get(0);
            }
            return n <= headerList.size() ? headerList.get(n - 1)[1] : null;
        }

        @Override
        public int getContentLength() {
            try {
                exchange();
            } catch (IOException e) {
                return -1;
            }
            // Returns the length of the buffered body rather than the Content-Length header the
            // JDK reads, so a chunked reply that the JDK would report as -1 gives its real decoded
            // size here; it gives -1 only when the exchange fails.
            return responseBody.length;
        }

        @Override
        public long getContentLengthLong() {
            return getContentLength();
        }

        @Override
        public String getContentType() {
            return getHeaderField("Content-Type");
        }
    }
}
