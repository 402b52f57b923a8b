/*
 * Sends form-encoded requests over HTTPS connections and reads or saves the responses for the
 * updater. openURL is the shared step: it picks a proxy, opens the connection and writes any body.
 * postRequest and getText use it to return the response as text, while prepareSaveFile and
 * saveFile use it to stream a requested file to disk. Proxy settings and credentials are kept
 * JVM-wide in system properties and the default Authenticator, so they also affect connections
 * opened elsewhere.
 */
package legacy.smart.swing.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;

public class HttpUtil {
    /**
     * Start of every request body, to which each parameter is appended as "&name=value".
     */
    private static String baseReq="";

    public static StringBuffer postRequest(String url, HashMap vars) throws Exception {

        try {
            HttpURLConnection conn = null;
            String data = baseReq;
            // A null map means no body, so openURL writes nothing; an empty map still sends
            // baseReq. For example, {"directory":"resource"} gives "&directory=resource", and
            // every value must be a String.
            if (vars != null) {
                for (String varName : (Set<String>)vars.keySet()) {
                    data += "&" + URLEncoder.encode(varName, "UTF-8") +
                            "=" + URLEncoder.encode((String)vars.get(varName), "UTF-8");
                }
            } else {
                data = null;
            }
            conn = openURL(url, data);
            StringBuffer text = getText(conn);
            return text;
        } catch (Exception ex) {
            MessageFormat mf = new MessageFormat( LRes.getString("HTTP_SEARCH_ERROR"));
            AppPreference pref= AppPreference.get();
            String host= pref.getProperty("http_AladdinServer",ARes.getString("updateServer"));
            Object[] objArray = { host};
            String errMsg = mf.format(objArray);
            throw new SmartException(errMsg);
        }
    }
    /**
     * Reading the input stream is what sends the request and waits for the reply. Lines are joined
     * without separators, so a reply of "a", newline, "b" returns "ab", decoded in the platform
     * charset.
     */
    public static StringBuffer getText(HttpURLConnection conn) throws Exception {
        try {

            StringBuffer resp = new StringBuffer();
            InputStream inStream = conn.getInputStream();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(inStream));
            String line;
            while ((line = rd.readLine()) != null) {
                resp.append(line);
            }
            rd.close();
            return resp;

        } catch (Exception ex) {
            MessageFormat mf = new MessageFormat( LRes.getString("HTTP_SEARCH_ERROR"));
            // Unlike postRequest, this message names the host of the connection itself.
            Object[] objArray = { conn.getURL().getHost().toString() };
            String errMsg = mf.format(objArray);
            throw new SmartException(errMsg);
        }
    }

    /**
     * Copies the response to disk in 128-byte chunks. The nested finally still closes the output
     * even when closing the input throws.
     */
    public static void saveFile(String url, String downloadFileName, String saveFileName) throws Exception {

        Vector v = prepareSaveFile(url, downloadFileName, saveFileName);
        InputStream is = (InputStream) v.get(0);
        FileOutputStream os = (FileOutputStream) v.get(1);
        byte[] bytes = new byte[128];
        int count;
        try {
            while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                os.write(bytes, 0, count);
            }
        } finally {
            try {
                is.close();
            } finally {
                os.close();
            }
        }
    }

    /**
     * Returns a two-element Vector: index 0 holds the response stream, index 1 an open output
     * stream at saveFileName, and the caller must close both. Parent directories are created only
     * when the target file does not exist yet.
     */
    public static Vector prepareSaveFile(String url, String downloadFileName, String saveFileName) throws Exception {
        String data = baseReq;
        data += "&file=" + URLEncoder.encode(downloadFileName, "UTF-8");
        HttpsURLConnection conn = openURL(url, data);
        String contentEncoding = conn.getContentEncoding();
        System.out.println("conn:"+conn);
        InputStream is = conn.getInputStream();
        File fileNameF = new File(saveFileName);
        if (!fileNameF.exists()) fileNameF.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(saveFileName);

        // The response stream is unzipped only when the server sends Content-Encoding gzip.
        if ( (contentEncoding != null) && (contentEncoding.equalsIgnoreCase("gzip"))) {
            is = new GZIPInputStream(is);
        }
        Vector v = new Vector();
        v.add(0, is);
        v.add(1, os);
        return v;

    }

    /**
     * A null argument leaves the existing system property unchanged.
     */
    public static void setProxy(String host, String port) {
        Properties systemProperties = System.getProperties();
        if (host != null)
            systemProperties.setProperty("http.proxyHost", host);
        if (port != null)
            systemProperties.setProperty("http.proxyPort", port);
    }

    /**
     * Answers every authentication request, for a proxy or a server, with the same stored
     * credentials.
     */
    public static class SimpleAuthenticator extends Authenticator {

        private String username, password;

        public SimpleAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password.toCharArray());
        }
    }
    /**
     * A null or empty user leaves whatever default Authenticator is already installed.
     */
    public static void setProxy(String host, String port, String user, String pass) {
        setProxy(host, port);
        if (StringUtils.isNotEmpty(user))
            Authenticator.setDefault(new SimpleAuthenticator(user, pass));
    }

    /**
     * Enables system proxy lookup for the whole JVM before asking the default ProxySelector. The
     * first entry may be Proxy.NO_PROXY for a direct connection, and null is returned only when
     * the list is empty.
     */
    public static Proxy getProxy(String urlName) throws Exception    {
        System.setProperty("java.net.useSystemProxies", "true");
        java.util.List lp = java.net.ProxySelector.getDefault().select(
                new java.net.URI(urlName));

        Iterator iterator = lp.iterator();
        if (iterator.hasNext()) {
            Proxy proxy = (Proxy)iterator.next();
            return proxy;
        }
        return null;
    }


    /**
     * The cast succeeds only for https URLs.
     */
    public static HttpsURLConnection openURL(String urlName, String data) throws Exception {

        System.out.println("debug: openURL: " + urlName);
        System.out.println("debug: data: " + data);

        URL url = new URL(urlName);
        Proxy proxy = getProxy(urlName);

        System.out.println("debug: proxy: " + proxy);

        HttpsURLConnection conn;
        if (proxy != null) {
            conn = (HttpsURLConnection) url.openConnection(proxy);
        } else {
            conn = (HttpsURLConnection) url.openConnection();
        }

        System.out.println("debug: conn: " + conn.toString());

        if (data != null) {
            // Enabling output turns the request into a POST; with a null body it stays a GET.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
        }
        return conn;
    }



    /**
     * Manual run: installs proxy settings and credentials, sends a request without a body, and
     * prints the text.
     */
    public static void main(String[] args) {
        HashMap xMap = new HashMap();
        xMap.put("directory", "resource");
        try {
            setProxy("10.0.0.1","3128","PROXY_USER","PROXY_PASSWORD");
            StringBuffer resp=postRequest("http://www.java.net/", null);
            System.out.println("Response: " + resp);
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }

}
