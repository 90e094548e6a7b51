/*
 * Runs a NanoHTTPD web server on port 8080 that shows a page listing shared media files and lets a
 * browser download them. serve() first maps a few fixed paths to bundled assets opened through the
 * AssetManager. Any other request builds the page by filling placeholders in the content, title
 * and item templates from the static files list. While building the list, a request whose URI ends
 * with an active file's hash is answered by downloadFile instead. getServer creates the single
 * instance on first use.
 */
package com.soldanex.hps.netshare.util;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.soldanex.hps.filepicker.common.MediaFile;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Server extends NanoHTTPD {

    /**
     * Single instance, created on the first getServer call and returned by every later one.
     */
    private static Server server = null;

    private AssetManager assetManager;

    /**
     * Read on every request, so changes show up on the next page load; only entries whose
     * isActive() is true get a row or can be downloaded.
     */
    public static ArrayList<MediaFile> files = new ArrayList<>();

    private Server(AssetManager assetManager) {
        super(8080);
        this.assetManager = assetManager;
    }

    @Override
    public Response serve(IHTTPSession session) {

        String uri = session.getUri();

        // Stays -1 when the URI is none of the asset paths, so the request falls through to page
        // rendering or a download.
        int res = -1;

        switch (uri) {
            case "/css/bootstrap.css":
                res = 0;
                break;
            case "/css/main.css":
                res = 1;
                break;
            case "/js/jquery.js":
                res = 2;
                break;
            case "/js/bootstrap.js":
                res = 3;
                break;
            case "/images/dummy.png":
                res = 4;
                break;
        }

        // Each asset is streamed as a chunked response, so its length need not be known; if
        // opening it throws IOException, the trace is printed and the request falls through to the
        // HTML page.
        try {
            if (res == 0) {

                InputStream assetStream = assetManager.open("web/css/bootstrap.css");

                return newChunkedResponse(Response.Status.OK, "text/css", assetStream);

            } else if (res == 1) {

                InputStream assetStream = assetManager.open("web/css/main.css");

                return newChunkedResponse(Response.Status.OK, "text/css", assetStream);

            } else if (res == 2) {

                InputStream assetStream = assetManager.open("web/css/jquery.js");

                return newChunkedResponse(Response.Status.OK, "text/javascript", assetStream);

            } else if (res == 3) {

                InputStream assetStream = assetManager.open("web/css/bootstrap.js");

                return newChunkedResponse(Response.Status.OK, "text/javascript", assetStream);

            } else if (res == 4) {

                InputStream assetStream = assetManager.open("web/images/dummy.png");

                return newChunkedResponse(Response.Status.OK, "image/png", assetStream);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The title is inserted first because ${name} and ${count} only appear inside it; ${count}
        // is files.size(), which counts inactive entries too.
        String finalHTML = content
                .replace("${title}", title)
                .replace("${name}", "Net Share")
                .replace("${count}", String.valueOf(files.size()));

        StringBuilder items = new StringBuilder();

        // Rows are built and downloads checked in one pass; a successful download returns at once,
        // so the rest of the list is never built.
        for (int i = 0; i < files.size(); i++) {

            MediaFile mediaFile = files.get(i);

            if (!mediaFile.isActive())
                continue;

            String hash = mediaFile.getHash();
            String name = mediaFile.getName();
            String sizeText = mediaFile.getSizeText();

            // Only the name is HTML-encoded; the size text and hash go in as they are, and the
            // hash becomes a relative href, so clicking it requests "/<hash>".
            items
                    .append(item
                            .replace("${itemName}", TextUtils.htmlEncode(name))
                            .replace("${itemSize}", sizeText)
                            .replace("${itemUri}", hash));


            // A request ending in the file's hash downloads that file
            if (uri.endsWith(hash)) {

                // For example, "/abc123" matches an active file hashed "abc123"; if downloadFile
                // returns null the loop goes on and the page is rendered instead.
                Response response = downloadFile(mediaFile);

                if (response != null) {

                    return response;

                }

            }
        }

        // Done after the loop because it needs the complete list of rows.
        finalHTML = finalHTML
                .replace("${items}", items.toString());

        // The single-string NanoHTTPD overload answers 200 with MIME type text/html.
        return newFixedLengthResponse(finalHTML);

    }

    /**
     * Streams the file with its declared size as the Content-Length; any exception is printed and
     * null is returned, so serve falls back to the page.
     */
    private Response downloadFile(MediaFile mediaFile) {

        try {

            FileInputStream fileInputStream = new FileInputStream(mediaFile.getFile());

            Response response = newFixedLengthResponse(Response.Status.OK,
                    mediaFile.getMimeType(),
                    fileInputStream,
                    mediaFile.getSize()
            );

            // The name goes inside a quoted filename, so quotedFileName escapes it to keep the
            // header well formed.
            response.addHeader("Content-Disposition", "attachment; filename=\"" + quotedFileName(mediaFile.getName()) + "\"");
            // Lets pages from any origin fetch the file and send those two request headers.
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Headers", "auth-user, auth-password");

            return response;
        } catch (Exception e) {

            e.printStackTrace();
            return null;

        }

    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
     * for example a"b becomes a\"b, and CR or LF becomes a space. A null name yields the text
     * null.
     */
    private static String quotedFileName(String name) {
        if (name == null)
            return "null";
        return name
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", " ")
                .replace("\n", " ");
    }

    /**
     * Page header template; ${name} and ${count} are filled in serve after this text is placed in
     * the page.
     */
    private String title = "<div class='row m-2 text-center bg-warning p-2 border border-warning rounded'>\n" +
            "        <div class=\"col-md-12\">\n" +
            "            <div class='font-weight-bold'>\n" +
            "                <span class='text-info'>${name}</span> shared <span class='text-info'>${count}</span> items\n" +
            "            </div>\n" +
            "            <div class='font-weight-light'>Transfer without connecting to the internet</div>\n" +
            "        </div>\n" +
            "    </div>\n" +
            "\n" +
            "    <hr>";

    /**
     * Template for one file's row; ${itemName}, ${itemSize} and ${itemUri} are replaced once per
     * active file.
     */
    private String item = "<div class='row m-2 bg-info p-2 rounded text-white'>\n" +
            "\n" +
            "        <div class='col-md-2 p-3'>\n" +
            "            <img src=\"images/dummy.png\" class=\"img-100 img-thumbnail\">\n" +
            "        </div>\n" +
            "\n" +
            "        <div class='col-md-7 p-3 text-left'>\n" +
            "            <table class=\"h-100 w-100\">\n" +
            "                <tr>\n" +
            "                    <td class=\"align-middle\">\n" +
            "                        <div class='font-weight-bolder'>${itemName}</div>\n" +
            "                        <div class='font-weight-light'>${itemSize}</div>\n" +
            "                    </td>\n" +
            "                </tr>\n" +
            "            </table>\n" +
            "        </div>\n" +
            "\n" +
            "        <div class='col-md-3 p-3 text-right'>\n" +
            "            <table class=\"h-100 w-100\">\n" +
            "                <tr>\n" +
            "                    <td class=\"align-middle\">\n" +
            "                        <a class='btn btn-success rounded-pill' href='${itemUri}'>\n" +
            "                            Download\n" +
            "                        </a>\n" +
            "                    </td>\n" +
            "                </tr>\n" +
            "            </table>\n" +
            "        </div>\n" +
            "    </div>";

    /**
     * Page template with ${title} and ${items}; the stylesheet, script and image links are
     * relative, so they resolve to the root paths serve matches.
     */
    private String content = "<!DOCTYPE html>\n" +
            "<html lang='en'>\n" +
            "<head>\n" +
            "    <meta name='viewport' content='width=device-width'>\n" +
            "    <title>Net Share</title>\n" +
            "\n" +
            "    <link rel=\"stylesheet\" href=\"css/bootstrap.css\">\n" +
            "    <link rel=\"stylesheet\" href=\"css/main.css\">\n" +
            "\n" +
            "    <script src=\"js/jquery.js\"></script>\n" +
            "    <script src=\"js/bootstrap.js\"></script>\n" +
            "    <script src=\"js/main.js\"></script>\n" +
            "\n" +
            "</head>\n" +
            "\n" +
            "<body>\n" +
            "<div class='container'>${title}\n" +
            "${items}\n" +
            "</div>\n" +
            "</body>\n" +
            "</html>";

    /**
     * Later calls return the existing instance and ignore their argument.
     */
    public static Server getServer(AssetManager assetManager) {

        if (server == null)
            server = new Server(assetManager);

        return server;
    }

}
