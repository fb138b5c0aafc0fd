// Stand-in for the document-reading library's database server (it cannot be had here). Under
// /db/ it answers <identifier>/db.json with the database description that the native core reads
// ({"url", "hash"}) and <identifier>/db.dat with the one database file, stubs/servers/db.dat,
// whose MD5 is computed when the server starts. Its identifier is "Full"; others get 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DatabaseServer implements HttpHandler {
    private static final String IDENTIFIER = "Full";

    private final String mBase;
    private final byte[] mDatabase;
    private final String mHash;

    /** base: the address of /db/ as callers reach it, ending in '/'. */
    DatabaseServer(File database, String base) throws IOException {
        mBase = base;
        mDatabase = Files.readAllBytes(database.toPath());
        try {
            // Upper-case hex, as the library compares it.
            mHash = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(mDatabase)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/db/" + IDENTIFIER + "/db.json")) {
                FaceService.send(exchange, 200, "{\"url\":\"" + mBase + IDENTIFIER + "/db.dat\",\"hash\":\"" + mHash + "\"}");
            } else if (path.equals("/db/" + IDENTIFIER + "/db.dat")) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, mDatabase.length);
                OutputStream out = exchange.getResponseBody();
                out.write(mDatabase);
                out.close();
            } else {
                FaceService.send(exchange, 404, "{\"error\":\"No database " + path + "\"}");
            }
        } finally {
            exchange.close();
        }
    }
}
