/*
 * Publishes the phone as a UPnP media server and serves its files over plain HTTP. The constructor
 * derives an address and a UDN from the given IP, builds the LocalDevice, and makes sure the
 * process-wide file server listens on that IP. The file server thread accepts connections and
 * hands each one to its own daemon thread. That thread reads the request line, skips the headers,
 * looks up the last path segment in ContentRegistry and streams the file back. Every response
 * closes the connection, so each socket carries one request.
 */
package com.belritro.xiaobo.ui.music.dlna;

import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.support.model.Res;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

/**
 * The phone's media server: a UPnP MediaServer device with a ContentDirectory service, and an
 * HTTP server that answers GET /&lt;id&gt; with the file of the item published under that id in
 * ContentRegistry.
 */
public class LocalDlnaServer {

    /**
     * Fixed: PrimaryActivity builds the track URLs it sends to the speaker with this port.
     */
    public static final int PORT = 8192;
    /**
     * Used both as the device's friendly name and in the seed of its UDN.
     */
    private static final String NAME = "GNaP MediaServer";
    /**
     * One file server for the process, since the port is fixed. A server built again on the same
     * address reuses it.
     */
    private static FileServer fileServer;

    private final LocalDevice device;
    private final String address;

    public LocalDlnaServer(InetAddress inetAddress) throws IOException {
        address = inetAddress.getHostAddress() + ":" + PORT;
        // The UDN follows from the address, so a server rebuilt there replaces itself in the
        // registry rather than being listed twice.
        UDN udn = new UDN(UUID.nameUUIDFromBytes((NAME + " " + address).getBytes("UTF-8")).toString());
        device = new LocalDevice(new DeviceIdentity(udn),
                new DeviceType("schemas-upnp-org", "MediaServer", 1),
                new DeviceDetails(NAME),
                new Service(new UDAServiceType("ContentDirectory")));
        // An IOException from binding propagates out of the constructor, so no instance is
        // returned unless a file server is listening on its address.
        startFileServer(inetAddress);
    }

    public LocalDevice getDevice() {
        return device;
    }

    /**
     * "host:port" of the file server.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Synchronized on the class so that two constructors cannot both create a server. A server on
     * another address is closed first, which makes its accept throw and its loop stop, and only
     * then is the port bound on the new address.
     */
    private static synchronized void startFileServer(InetAddress inetAddress) throws IOException {
        if (fileServer != null) {
            if (fileServer.serverSocket.getInetAddress().equals(inetAddress)) {
                return;
            }
            fileServer.serverSocket.close();
        }
        fileServer = new FileServer(inetAddress);
        fileServer.start();
    }

    private static class FileServer extends Thread {

        private final ServerSocket serverSocket;

        FileServer(InetAddress inetAddress) throws IOException {
            super("LocalDlnaServer");
            // A daemon thread, so the accept loop does not keep the process alive.
            setDaemon(true);
            serverSocket = new ServerSocket();
            // Set before bind so the port can be bound again soon after a previous socket on it
            // closed.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(inetAddress, PORT));
        }

        @Override
        public void run() {
            while (!serverSocket.isClosed()) {
                try {
                    // Blocks until a client connects. Each connection gets its own thread, so a
                    // long file transfer does not hold up the next accept.
                    final Socket socket = serverSocket.accept();
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    }, "LocalDlnaServer-client");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // Closed: the loop ends.
                }
            }
        }
    }

    /**
     * Handles one connection. It answers 400 for a missing or one-word request line, 405 for any
     * method but GET, 404 when the id has no node or no existing file, and otherwise 200 with the
     * file. The socket is closed in finally on every path.
     */
    private static void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            String header;
            // Headers are read and dropped up to the blank line or the end of the stream, so the
            // whole request head is consumed before any reply is written.
            do {
                header = readLine(in);
            } while (header != null && header.length() > 0);

            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // Splits on single spaces, so "GET /12?x=1 HTTP/1.1" gives "GET", "/12?x=1" and
            // "HTTP/1.1".
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2) {
                writeStatus(out, "400 Bad Request");
            } else if (!parts[0].equals("GET")) {
                writeStatus(out, "405 Method Not Allowed");
            } else {
                String id = parts[1];
                // Trace for "/12?x=1": the query is cut to leave "/12", then everything up to the
                // last slash is dropped, leaving the id "12".
                if (id.indexOf('?') >= 0) {
                    id = id.substring(0, id.indexOf('?'));
                }
                id = id.substring(id.lastIndexOf('/') + 1);
                DlnaContentItem node = ContentRegistry.getNode(id);
                // Containers have no file path, so a request for one gets a 404, the same as an
                // unknown id.
                File file = node == null || node.getFilePath() == null ? null : new File(node.getFilePath());
                if (file == null || !file.isFile()) {
                    writeStatus(out, "404 Not Found");
                } else {
                    // node is non-null here because a null node gives a null file. A file path is
                    // set only by the item constructor, so this node was built as an item.
                    Res res = node.getItem().getFirstResource();
                    String contentType = res == null || res.getMimeType() == null
                            ? "application/octet-stream" : res.getMimeType().toString();
                    out.write(("HTTP/1.1 200 OK\r\n"
                            + "Content-Type: " + contentType + "\r\n"
                            + "Content-Length: " + file.length() + "\r\n"
                            + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
                    FileInputStream fileIn = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        // Copies in 8192-byte chunks until read returns -1. The file is closed in
                        // finally even when the client drops in the middle of the copy.
                        while ((count = fileIn.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        fileIn.close();
                    }
                }
            }
            // Needed because the status line or file bytes may still sit in the
            // BufferedOutputStream, and closing the socket would not write them.
            out.flush();
        } catch (IOException e) {
            // The client went away.
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes a status-only reply with an empty body. The caller flushes it.
     */
    private static void writeStatus(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes("US-ASCII"));
    }

    /**
     * One line of the request without its CR LF, or null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        // Reads one byte at a time so nothing past this line is consumed, leaving the stream at
        // the start of the next line. CR is dropped wherever it appears, and LF ends the line.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // A last line without an LF is still returned. Null comes back only when the stream ends
        // before any byte of the line has been read.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }
}
