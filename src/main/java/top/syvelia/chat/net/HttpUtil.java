/*
 * Makes the app's HTTP requests through the Generic Connection Framework. execute sends a form
 * body, executeMultipart a file upload and downloadBytes fetches raw bytes; all three go through
 * send, which opens the connection, writes the headers and body, and reads the status and the
 * whole response. A failure before any status arrives gives code -1 with errorMessage set.
 */
package top.syvelia.chat.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpUtil {

    public static class HttpResponse {
        public int code;
        public String body = "";
        public String errorMessage;
        private byte[] data;

        public boolean isSuccess() {
            return code >= 200 && code < 300;
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of a value, keeping only letters, digits and "-_.~".
     */
    public static String urlEncode(String s) {
        if (s == null) return "";
        byte[] bytes = utf8(s);
        StringBuffer sb = new StringBuffer();
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                sb.append((char) b);
            } else {
                sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0x0F));
            }
        }
        return sb.toString();
    }

    public static HttpResponse execute(String url, String method, String body, Hashtable headers) {
        return send(url, method, "application/x-www-form-urlencoded", body != null ? utf8(body) : null, headers);
    }

    public static HttpResponse executeMultipart(String url, Hashtable fields, String fileField, String fileName,
                                                byte[] data, String contentType, Hashtable headers) {
        String boundary = "----OSChat" + System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (fields != null) {
                Enumeration keys = fields.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
                            + "\"\r\n\r\n" + fields.get(key) + "\r\n").getBytes("UTF-8"));
                }
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            HttpResponse r = new HttpResponse();
            r.code = -1;
            r.errorMessage = e.toString();
            return r;
        }
        return send(url, "POST", "multipart/form-data; boundary=" + boundary, out.toByteArray(), headers);
    }

    /**
     * Returns null when the server answers with anything but a 2xx status or cannot be reached.
     */
    public static byte[] downloadBytes(String url) {
        HttpResponse r = send(url, "GET", null, null, null);
        return r.isSuccess() ? r.data : null;
    }

    /**
     * The content type is sent only with a body. Once a status has arrived, a body that cannot be
     * read (MIDP implementations may throw for error statuses) is left empty and the code stays.
     */
    private static HttpResponse send(String url, String method, String contentType, byte[] data, Hashtable headers) {
        HttpResponse r = new HttpResponse();
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(method);
            if (headers != null) {
                Enumeration keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    conn.setRequestProperty(key, (String) headers.get(key));
                }
            }
            if (data != null) {
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream os = conn.openOutputStream();
                os.write(data);
                os.close();
            }
            r.code = conn.getResponseCode();
        } catch (Exception e) {
            r.code = -1;
            r.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            close(conn);
            return r;
        }
        try {
            InputStream is = conn.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                bytes.write(buf, 0, len);
            }
            is.close();
            r.data = bytes.toByteArray();
            r.body = new String(r.data, "UTF-8");
        } catch (IOException e) {
            r.body = "";
        } finally {
            close(conn);
        }
        return r;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    private static void close(HttpConnection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }
}
