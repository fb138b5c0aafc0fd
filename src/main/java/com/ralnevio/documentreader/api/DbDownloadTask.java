/*
 * Downloads a document-recognition database in the background and reports progress and the outcome
 * to a prepare-completion callback. It fetches a description from dbUrl and asks the native
 * wrapper to turn it into a JSON object holding a file URL and a hash. It streams that file into a
 * temp file and checks its MD5 against the hash. It then copies the file to the main or update
 * location. The temp file is removed in the finally block, whatever the outcome.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralnevio.core.commands.eProcessGLCommands;
import com.ralnevio.documentreader.api.results.DbDownloadTaskResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

class DbDownloadTask extends AsyncTask<Void, Object, DbDownloadTaskResult> {

    /**
     * Receives progress percentages and the final status and message on the main thread, and is
     * cleared once the result is delivered.
     */
    private DocumentReader.DocumentReaderPrepareCompletion completion;
    private String dbUrl;
    /**
     * When true, the file goes to the update folder, and finding no compatible database counts as
     * success rather than an error.
     */
    private boolean doUpdate;

    DbDownloadTask(@NonNull String dbUrl, @NonNull DocumentReader.DocumentReaderPrepareCompletion completion, boolean doUpdate) {
        this.dbUrl = dbUrl;
        this.completion = completion;
        this.doUpdate = doUpdate;
    }

    @Override
    protected DbDownloadTaskResult doInBackground(Void... voids) {
        HttpURLConnection dbJsonConnection = null;
        HttpURLConnection dbFileConnection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        int count = -1;
        BufferedReader in = null;
        File toWrite = null;

        try {

            URL url = new URL(dbUrl);
            dbJsonConnection = (HttpURLConnection) url.openConnection();
            int responseCode = dbJsonConnection.getResponseCode();
            // A non-200 reply ends the task with a failed result rather than an exception.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return new DbDownloadTaskResult(false, "Couldn't find any database description for this ID");
            }
            in = new BufferedReader(new InputStreamReader(dbJsonConnection.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();

            // Lines are joined without separators, so line breaks in the description are dropped
            // before it reaches the native check.
            while ((inputLine = in.readLine()) != null)
                response.append(inputLine);
            String url_hash = DocumentReader.Instance().nativeWrapper.Process(null, eProcessGLCommands.ePC_ProcMgr_CheckDatabase,
                    null, response.toString());

            // The native check gives null or empty when no database matches; during an update that
            // means nothing to install, so it reports success.
            if (url_hash == null || url_hash.isEmpty()) {
                if (doUpdate)
                    return new DbDownloadTaskResult(true, "");
                else
                    return new DbDownloadTaskResult(false, "Can't find compatible database with input ID for this Core");
            }
            JSONObject jsonObject = new JSONObject(url_hash);
            // optString yields an empty string for a missing key, so a missing hash can never
            // equal a computed one and the download fails its checksum.
            String dbFileUrl = jsonObject.optString("url");
            String hash = jsonObject.optString("hash");


            new File(DocumentReader.Instance().nativeWrapper.rootFilePath + "/temp/").mkdirs();

            url = new URL(dbFileUrl);
            dbFileConnection = (HttpURLConnection) url.openConnection();
            dbFileConnection.connect();

            // getContentLength gives -1 when the server sends no length.
            int fileLength = dbFileConnection.getContentLength();
            toWrite = new File(DocumentReader.Instance().nativeWrapper.rootFilePath + "/temp/", "db.dat");
            outputStream = new FileOutputStream(toWrite);
            inputStream = dbFileConnection.getInputStream();
            byte data[] = new byte[1024];
            long total = 0;
            double progress;

            while ((count = inputStream.read(data)) > 0) {
                total += count;
                // For example, 512 bytes read of 2048 gives 0.25, published as 25.
                progress = (double) total / fileLength;
                // Without a content length the progress is unknown and not reported.
                if (fileLength > 0) {
                    publishProgress((int) (progress * 100));
                }
                outputStream.write(data, 0, count);
            }
            // The written file is reopened from disk, so the checksum covers exactly the bytes
            // that were saved.
            outputStream.close();

            inputStream.close();
            inputStream = new FileInputStream(DocumentReader.Instance().nativeWrapper.rootFilePath + "/temp/db.dat");

            //MD5 check
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    complete.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = complete.digest();

            StringBuilder returnVal = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                // Each byte becomes two hex digits: adding 0x100 forces three digits and substring
                // drops the leading 1, so 0x0A gives "10a" and then "0a".
                returnVal.append(Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1));
            }
            // Uppercasing means the hash from the description must be uppercase hex to match.
            String md5Hash = returnVal.toString().toUpperCase();

            if (!hash.equals(md5Hash)) {
                return new DbDownloadTaskResult(false, "Error during downloading database, incorrect checksum value");
            }
            //end of md5 check

            File newDb;
            if (doUpdate) {
                (new File(DocumentReader.Instance().nativeWrapper.rootFilePath + "/update/")).mkdirs();
                newDb = new File(DocumentReader.Instance().nativeWrapper.rootFilePath + "/update/db.dat");
            } else {
                newDb = new File(DocumentReader.Instance().nativeWrapper.rootFilePath + "/db.dat");
            }
            outputStream = new FileOutputStream(newDb);

            inputStream.close();
            // The temp file is opened a third time because the checksum pass already read the
            // previous stream to its end.
            inputStream = new FileInputStream(DocumentReader.Instance().nativeWrapper.rootFilePath + "/temp/db.dat");

            while (true) {
                count = inputStream.read(buffer);
                if (count <= 0)
                    break;
                outputStream.write(buffer, 0, count);
            }
            // outputStream here refers to the destination file and is closed in finally.
            return new DbDownloadTaskResult(true, "");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including bad JSON or a missing MD5 provider, becomes a failed result
            // carrying the exception message, which may be null.
            return new DbDownloadTaskResult(false, e.getMessage());
        } finally {
            // Deleting here removes the temp copy on success, checksum mismatch and exceptions
            // alike.
            if (toWrite != null)
                toWrite.delete();
            if (dbJsonConnection != null)
                dbJsonConnection.disconnect();
            if (dbFileConnection != null)
                dbFileConnection.disconnect();
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // values[0] is the boxed Integer passed to publishProgress, so the cast unboxes it.
        completion.onPrepareProgressChanged((int) values[0]);
    }

    @Override
    protected void onPostExecute(DbDownloadTaskResult result) {
        super.onPostExecute(result);
        if (result != null)
            completion.onPrepareCompleted(result.status, result.message);
        // Clearing the reference stops any later delivery to the old callback and releases it.
        completion = null;
    }

    /**
     * Swaps the listener for a task that is still running; the new one gets the remaining progress
     * and the result only if set before onPostExecute runs.
     */
    void setNewCompletion(DocumentReader.DocumentReaderPrepareCompletion completion) {
        this.completion = completion;
    }

}
