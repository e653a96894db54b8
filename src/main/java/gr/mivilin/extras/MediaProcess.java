package gr.mivilin.extras;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import gr.mivilin.databasecommunication.DatabaseCommunicationProperties;
import gr.mivilin.databasecommunication.DbResult;
import gr.mivilin.databasecommunication.LocalDbManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class handle Medias for Fields. Decides if the media is in local database or on web,
 * if is already downloaded or not, how to handle the file in each occurrence etc.
 */

public class MediaProcess extends AsyncTask<Integer, Void, File> {
    private String mediaUri, mediaFileName;
    private int isLocal;
    private boolean isDownloaded;
    protected boolean errorOccured;
    private DatabaseCommunicationProperties prop;
    protected String errorMessage;

    /**
     * Handles medias
     *
     * @param isLocal       if 0 then look to medias stored in the local database, else (isLocal=1) look for web medias,
     *                      or for an already saved file when there is no uri
     * @param mediaUri      the media's uri on web
     * @param mediaFileName the media's filename
     * @param dbprop        database properties
     */
    public MediaProcess(int isLocal, String mediaUri, String mediaFileName, DatabaseCommunicationProperties dbprop) {
        this.isLocal = isLocal;
        this.mediaUri = mediaUri;
        this.prop = dbprop;
        this.mediaFileName = mediaFileName;
    }

    /**
     * Runs off the UI thread; failures are reported through errorOccured and errorMessage, not by
     * exceptions.
     */
    @Override
    protected File doInBackground(Integer... mediaIDs) {
        File f = null;

        // Any other combination, such as isLocal 0 with a uri or an isLocal other than 0 or 1,
        // returns null without setting errorOccured.
        if (isLocal == 0 && mediaUri == null) {
            //Gets media from local DB, so get the record with the mediaIDs[0] as ID
            f = getMediaFromLocalDb(mediaIDs[0]);
        } else if (isLocal == 1 && mediaUri != null) {
            //Applies to medias that are stored online, must be downloaded
            f = getMediaOnline(mediaIDs[0]);
        } else if (isLocal == 1 && mediaUri == null) {
            f = showLocalFile(mediaFileName);
        }

        return f;
    }

    /**
     * @param mediaID the ID of the media record in the local database
     * @return the file the media data was written to, or null if the data couldn't be read
     */
    private File getMediaFromLocalDb(int mediaID) {
        File f = null;
        byte[] b = getMediaDataAsByteArray(mediaID);

        // b is also null after the cursor or database errors, so their messages are replaced here
        // by the general database message.
        if (b == null) {
            errorOccured = true;
            errorMessage = prop.getGeneralErrorMessageInInteractingWithDatabase();
        } else {
            try {
                // Same path as getMediaAbsoluteLocalPath, so a file saved here is found there
                // later by mediaFileName alone.
                f = new File(Utils.getWorkingFolderAbsolutePath() + "/Media/" + mediaFileName);
                File parent = f.getParentFile();
                //If Media folder doesnt exist, create it
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(f.getAbsolutePath());
                out.write(b);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                errorOccured = true;
                errorMessage = e.getMessage();
            }
        }

        return f;
    }

    private byte[] getMediaDataAsByteArray(int mediaID) {
        byte[] b = null;
        Cursor cMedia = null;
        LocalDbManager ldbm = null;

        try {
            ldbm = new LocalDbManager(prop.getDBContext(), prop.getSLMID(), prop);
            ldbm.openDBWritable();

            cMedia = ldbm.getMediaFromTblMediaFiles(mediaID);

            if (cMedia == null) {
                errorOccured = true;
                errorMessage = "Couldn't initialize cursor";
                ldbm.closeDB();
            } else {
                b = cMedia.getBlob(0);
                cMedia.close();
                ldbm.closeDB();
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (cMedia != null) {
                cMedia.close();
            }
            if (ldbm != null) {
                ldbm.closeDB();
            }

            errorOccured = true;
            errorMessage = e.getMessage();
        }

        return b;
    }

    //Reads the Downloaded flag from tblMedia.
    // -If not downloaded, download and save the media
    // -If downloaded and the file exists locally, return the local file
    // -If downloaded but the file is missing, download and save it again
    private File getMediaOnline(int mediaID) {
        LocalDbManager ldb = new LocalDbManager(prop.getDBContext(), prop.getSLMID(), prop);
        ldb.openDBReadable();
        DbResult<Cursor> r = ldb.executeQueryInLocalDB("select Downloaded from tblMedia where MediaID=" + mediaID);

        if (r.getErrorOccured()) {
            ldb.closeDB();
            errorOccured = true;
            errorMessage = r.getErrorMessage();

            return null;
        } else {
            Cursor c = r.getResult();
            c.moveToFirst();
            // Only a stored value of exactly 1 counts as downloaded.
            isDownloaded = c.getInt(0) == 1;
            c.close();
            ldb.closeDB();

            // A first download marks tblMedia as downloaded; downloading again a file already
            // marked as downloaded writes the same flag again.
            return (!isDownloaded) ? downloadAndSaveMedia(!isDownloaded,
                    mediaID) : (checkIfMediaExistsLocally()) ? getMediaAbsoluteLocalPath(mediaFileName) : downloadAndSaveMedia(isDownloaded, mediaID);
        }
    }

    private File downloadAndSaveMedia(boolean updateLocalDB, int mediaID) {
        File f = null;

        InputStream is = Utils.OpenHttpConnection(UtilitiesFieldService.getMediaURL(prop.getDBContext(), mediaUri));

        if (is == null) {
            errorOccured = true;
            errorMessage = "Something went wrong when trying to open stream";
        } else {
            try {
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayBuffer baf = new ByteArrayBuffer(1024);
                int current = 0;

                // The whole response is held in memory before the file is opened, so a failed read
                // leaves any existing file in Media unchanged.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                f = new File(Utils.getWorkingFolderAbsolutePath() + "/Media/" + mediaFileName);

                //Make sure the Media directory exists
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdir();
                }

                // This truncates and overwrites a file of the same name.
                FileOutputStream out = new FileOutputStream(f);
                out.write(baf.toByteArray());
                out.flush();
                out.close();
                is.close();

                if (updateLocalDB) {
                    if (!this.updateTblMediaDownloaded(mediaID, 1)) {
                        errorOccured = true;
                        errorMessage = "Couldn't upload value downloaded in tblMedia";
                        // The file has already been written at this point, so it stays on disk
                        // even though null is returned.
                        return null;
                    }

                    isDownloaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                f = null;
                errorOccured = true;
                errorMessage = e.getMessage();
            }
        }

        return f;
    }

    private boolean updateTblMediaDownloaded(int mediaID, int value) {
        boolean success = true;

        LocalDbManager ldb = new LocalDbManager(prop.getDBContext(), prop.getSLMID(), prop);
        ldb.openDBWritable();

        ContentValues values = new ContentValues();
        values.put("Downloaded", 1);

        DbResult r = ldb.makeUpdate("tblMedia", values, "MediaID=" + mediaID, null);

        if (r.getErrorOccured()) {
            ldb.closeDB();
            success = false;
        } else {
            ldb.closeDB();
        }

        return success;
    }

    private File showLocalFile(String fileNameWithoutPath) {
        File f = getMediaAbsoluteLocalPath(fileNameWithoutPath);

        if (f == null) {
            errorOccured = true;
            errorMessage = "Couldn't find file path";
        }

        return f;
    }

    private File getMediaAbsoluteLocalPath(String fileNameWithoutPath) {
        File f = new File(Utils.getWorkingFolderAbsolutePath() + "/Media/" + fileNameWithoutPath);

        // A missing file gives null, which showLocalFile reports as an error.
        if (!f.exists()) {
            f = null;
        }

        return f;
    }

    private boolean checkIfMediaExistsLocally() {
        File f = new File(Utils.getWorkingFolderAbsolutePath() + "/Media/" + mediaFileName);
        return f.exists();
    }
}
