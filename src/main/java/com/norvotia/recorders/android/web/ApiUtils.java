package com.norvotia.recorders.android.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableTransfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class ApiUtils {

    //STATIC VARIABLES
    public static String
            URL_BASE_KEY = "url-base",
            USER_AGENT_KEY = "user-agent",
            UNIQUE_DEVICE_ID_KEY = "device-id",
            AUTH_TOKEN_KEY = "auth-token",
            USERNAME_KEY = "user-name",
            //indicate awkward prefs values
            NO_AUTH_TOKEN_SET = "no_auth_token_set",
            NO_USERNAME_SET = "no_username_set";

    static String AUTH_TOKEN = "";

    private static String STORAGE_PATH = null;
    private static String STORAGE_PATH_BASE = null;
    private static String UPLOAD_PATH_BASE = null;
    private static String APK_PATH = null;

    public static String RESULT_DETAILS_FILENAME = "RESULT_DETAILS";

    //VARIABLES TO CHANGE
    private static String URL_BASE_QA = "https://app.qa.recorder.example";
    public static String URL_BASE = "https://app.recorder.example";

    public static String
            APK_PREFS_STRING = "ApkInfoJson",
            USER_AGENT = "NorvoTia Recorder/unknown_version (phone; Android unknown_version)",
            UNIQUE_DEVICE_ID = "";

    //BEGIN CODE
    public static boolean URL_BASE_CHANGED = false;
    private static long uploadedSoFar = 0;

    public static int THROWABLE_RECURSION_DEPTH = 0;

    /*
    Just a setter method; remembers in the preferences whether the URL base has changed.
     */
    public static void setUrlBase(Activity activity, String urlBase) {
        String prefsPackageName = ((AndroidWebRecorder) activity.getApplication()).getPrefsName();
        SharedPreferences settings = activity.getSharedPreferences(prefsPackageName, Context.MODE_PRIVATE);
        String savedUrlBase = settings.getString(URL_BASE_KEY, URL_BASE);

        if (!urlBase.isEmpty()) {
            ApiUtils.URL_BASE = urlBase;
        }

        if (!savedUrlBase.equals(URL_BASE)) {
            ApiUtils.URL_BASE_CHANGED = true;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(URL_BASE_KEY, URL_BASE);
            editor.apply();
        }

        Utils.log(Utils.LogLevel.DEBUG, String.format(Locale.US, "URL base set to %s", URL_BASE));
    }

    /*
    Checks to make sure that the presumed credentials work for this URL base.

    Returns true if we presume username and auth token are set and the URL base has not changed,
    false otherwise.
     */
    public static boolean isLogInInfoAvailableForCurrentUrlBase(Activity activity) {
        boolean returnBool = false;

        if (!URL_BASE_CHANGED) {
            String prefsPackageName = ((AndroidWebRecorder) activity.getApplication()).getPrefsName();
            SharedPreferences settings = activity.getSharedPreferences(prefsPackageName, Context.MODE_PRIVATE);

            String userAuthKey = settings.getString(AUTH_TOKEN_KEY, NO_AUTH_TOKEN_SET);
            String username = settings.getString(USERNAME_KEY, NO_USERNAME_SET);

            if (!userAuthKey.equals(NO_AUTH_TOKEN_SET) && !username.equals(NO_USERNAME_SET)) {
                returnBool = true;
            }
        }

        return returnBool;
    }

    public static String getUniqueDeviceId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("NorvoTiaPrefs", Context.MODE_PRIVATE);
        UNIQUE_DEVICE_ID = settings.getString(UNIQUE_DEVICE_ID_KEY, null);

        if (UNIQUE_DEVICE_ID == null || UNIQUE_DEVICE_ID.isEmpty()) {
            String serial = Build.SERIAL;
            if (serial == null) {
                serial = "";
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            UNIQUE_DEVICE_ID = serial + androidId;

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(UNIQUE_DEVICE_ID_KEY, UNIQUE_DEVICE_ID);
            editor.apply();

            Utils.log(Utils.LogLevel.DEBUG, String.format(Locale.US, "Device id set to %s", UNIQUE_DEVICE_ID));
        }

        return UNIQUE_DEVICE_ID;
    }

    public static void signOutUser(Activity activity) {
        clearToken(activity);
        AUTH_TOKEN = "";
    }

    /************************************************************************
     * APK METHODS
     ************************************************************************/
    @SuppressLint("SdCardPath")
    public static void setUpApkPath() {
        String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        APK_PATH = rootPath + "/NorvoTia/apks/";

        File rootDirectory = new File(APK_PATH);

        if(rootDirectory.exists()) {
            recursiveDelete(new File(APK_PATH),true);
        }

        rootDirectory.mkdirs();

        APK_PATH = rootDirectory.getAbsolutePath();
    }

    /**
     * Downloads the apk from the passed url into the apk directory, reporting progress to the task.
     * This assumes setUpApkPath has been called.
     * @param urlString
     * @param downloadAndInstallApkTask
     * @return the path of the downloaded apk, or null on failure
     */
    public static String downloadApk(String urlString, OverviewActivity.DownloadAndInstallApkTask downloadAndInstallApkTask) {
        String returnString = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return returnString;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            String fileName = URLUtil.guessFileName(urlString, null, null);
            if (fileName.isEmpty()) {
                fileName = "app.apk";
            }

            // download the file
            inputStream = connection.getInputStream();

            returnString = APK_PATH + "/" + fileName;
            File file = new File(APK_PATH,fileName);

            if(!file.exists()) {
                file.createNewFile();
            }
            outputStream = new FileOutputStream(file, false);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    downloadAndInstallApkTask.doProgress((int) (total * 100.0f / fileLength));
                outputStream.write(data, 0, count);
            }
        } catch (MalformedURLException e) {
            returnString = null;
        }

        catch (IOException e) {
            returnString = null;
        }
        finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }

        return returnString;
    }

    /**
     * Returns true if and only if the version read from the first line at the passed url
     * is newer than the one passed in, and false in all other situations.
     * @param thisAppVersionNumber
     * @param urlOfFileToTest
     * @return
     */
    public static boolean isNewerVersionAvailable(String thisAppVersionNumber, String urlOfFileToTest) {
        boolean returnBool = false;
        InputStream inputStream = null;
        BufferedReader reader = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlOfFileToTest);
            connection = (HttpURLConnection) url.openConnection();

            //set time out for both connection and getting contents
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                line = reader.readLine();

                //compare part by part, a missing part counting as 0: 1.10 is newer than 1.9.1
                String[] myParts = thisAppVersionNumber.split("\\."), latestParts = line.split("\\.");
                for (int i = 0; i < Math.max(myParts.length, latestParts.length); i++) {
                    int myNum = i < myParts.length ? Integer.parseInt(myParts[i]) : 0;
                    int latest = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                    if (latest != myNum) {
                        returnBool = (latest > myNum);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            returnBool = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }

            try {
                if (connection != null)
                    connection.disconnect();
            } catch (Exception e) {
            }
        }

        return returnBool;
    }

    //MIDDLE MAN FILE OPERATION METHODS
    /**
     * zipUpAndMoveFiles is a method meant to get all the files and metadata attached to a given
     * >>>>>>>>study <<<<<<<< to prepare all files for upload
     *
     * @param study
     * @param activity
     * @param storagePath
     */
    public static String zipUpAndMoveFiles(Study study, Activity activity, String storagePath, ProgressBar progressBar) throws IOException {
        //create a handle on the storage directory
        File file = new File(storagePath);

        final String ZIP_FILENAME = "payload.zip";

        //check for zip file - note this is not threadsafe - call it only once
        //a zip beside files that are not yet deleted was left unfinished, so it is made again
        File zipFile = new File(storagePath + "/" + ZIP_FILENAME);
        BufferedInputStream origin;
        final int BUFFER = 2048;
        byte data[] = new byte[BUFFER];

        if (!zipFile.exists() || file.listFiles().length > 1) {
            //first zip it up - then move the zip to itself (sort of)
            FileOutputStream dest = new FileOutputStream(storagePath + "/" + ZIP_FILENAME);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(dest));

            double totalLength = 0;
            double zippedLength = 0;

            for (File f : file.listFiles()) {
                String toStore = f.getCanonicalPath();
                String localFilename = toStore.substring(toStore.lastIndexOf("/") + 1);

                //don't add the zipfile...
                if (!localFilename.equals(ZIP_FILENAME)) {
                    totalLength += f.length();
                }
            }

            for (File f : file.listFiles()) {

                String toStore = f.getCanonicalPath();
                String localFilename = toStore.substring(toStore.lastIndexOf("/") + 1);

                //don't add the zipfile...
                if (!localFilename.equals(ZIP_FILENAME)) {
                    Utils.log(Utils.LogLevel.DEBUG, "Adding to zip: " + toStore);

                    FileInputStream fi = new FileInputStream(toStore);
                    origin = new BufferedInputStream(fi, BUFFER);

                    ZipEntry entry = new ZipEntry(localFilename);
                    zipOutputStream.putNextEntry(entry);

                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        zipOutputStream.write(data, 0, count);
                        zippedLength += count;
                        //do the dialog progress thing here
                        progressBar.setProgress((int) ((zippedLength / totalLength) * 7));
                    }

                    origin.close();
                }
            }

            //add on the task completions into params.json, and that's it!
            try {
                JsonObject outerJSON = new JsonObject();
                JsonObject resultJSON = new JsonObject();
                JsonObject clientMetadataJSON = new JsonObject();
                JsonObject screenDimensionsJSON = new JsonObject();

                screenDimensionsJSON.addProperty("width", study.getScreenWidth());
                screenDimensionsJSON.addProperty("height", study.getScreenHeight());
                screenDimensionsJSON.addProperty("scale",1);

                clientMetadataJSON.add("screen_dimensions", screenDimensionsJSON);

                resultJSON.add("client_metadata", clientMetadataJSON);
                resultJSON.add("task_completions", study.getTaskCompletionsJson());

                outerJSON.add("result", resultJSON);

                String params = Utils.jsonToPrettyString(outerJSON);

                //add params to zip file
                ZipEntry entry = new ZipEntry("params.json");
                zipOutputStream.putNextEntry(entry);
                zipOutputStream.write((params + "\n").getBytes());
            } catch (JSONException ex) {
                //ain't nothin to do here
            }

            zipOutputStream.close();

            //only a whole zip replaces the files in it
            for (File f : file.listFiles()) {
                if (!f.getName().equals(ZIP_FILENAME)) {
                    recursiveDelete(f, true);
                }
            }

        } //end zip if

        String[] storagePathElements = storagePath.split("/");

        //move files to upload folder from storage
        String uploadPath = getUploadPathBase(activity, false) + storagePathElements[storagePathElements.length - 1];
        File uploadDirectory = new File(uploadPath);
        uploadDirectory.mkdirs();

        if (!file.renameTo(uploadDirectory)) {
            copyDirectory(file, uploadDirectory);
            recursiveDelete(file, true);
        }

        cleanupLastStudy();
        progressBar.setProgress(8);

        //let's save the result details object for later
        //create result data file
        File resultDetailsFile = new File(uploadPath + "/" + RESULT_DETAILS_FILENAME);

        if (!resultDetailsFile.exists()) {
            try {
                resultDetailsFile.createNewFile();

                OutputStreamWriter resultDetailsOutputStreamWriter = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(resultDetailsFile, true)));
                resultDetailsOutputStreamWriter.write(study.getStudyJson(activity) + "\n");
                resultDetailsOutputStreamWriter.close();
            } catch (IOException e) {
                throw new RuntimeException("Cannot create result details file.", e);
            }
        }

        progressBar.setProgress(10);
        return uploadPath + "/" + ZIP_FILENAME;
    }

    /**
     * copyDirectory
     * This will take a source directory + all files below it, and write it to a dest directory, recursively.
     *
     * @param src
     * @param dest
     * @throws IOException
     */
    private static void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
            }

            String[] files = src.list();

            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);

                copyDirectory(srcFile, destFile);
            }
        } else {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];

            int length;

            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }
    }

    /**
     * uploadToAWS
     * All the relevant info with which to upload to AWS.
     * uploadFilePath - file path on the Android; myBucket - AWS bucket; uploadKey - the "folder" in the myBucket to be written to
     * <p/>
     * This returns true upon success and throws a RuntimeException otherwise.
     *
     * @param uploadFilePath
     * @param myBucket
     * @param uploadKey
     * @param uploadResultTask
     * @param accessKeyId
     * @param secretAccessKey
     * @param sessionToken
     * @return
     */
    public static boolean uploadToAWS(String uploadFilePath, String myBucket, String uploadKey, final ResultUploadActivity.UploadResultTask uploadResultTask, String accessKeyId, String secretAccessKey, String sessionToken) {
        final File myFile = new File(uploadFilePath);
        final long fileLength = myFile.length();
        AWSCredentials myCredentials = new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken);
        TransferManager tx = new TransferManager(myCredentials);

        PutObjectRequest putRequest = new PutObjectRequest(myBucket, uploadKey, myFile);

        //set the encryption option for the server
        //need a ObjectMetadata object in the PutObjectRequest
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setSSEAlgorithm("AES256");

        //set up metadata for object - this needs to be done before the Upload is initialized
        putRequest.setMetadata(objectMetadata);

        //progress is counted per upload
        uploadedSoFar = 0;

        final Upload myUpload = tx.upload(putRequest, new S3ProgressListener() {
            @Override
            public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
                //do nothing - this is for resuming an upload, but we are definitely not doing that.
            }

            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                uploadedSoFar += progressEvent.getBytesTransferred();
                if (uploadResultTask != null) {
                    uploadResultTask.doProgress((int) (((float) uploadedSoFar / (float) fileLength) * 0.85f * 100) + 15);
                }
            }
        });

        //wait for the upload to complete so we can return true
        try {
            myUpload.waitForCompletion();
        } catch (Exception e) {
            Utils.log(Utils.LogLevel.ERROR, "Upload exception", e);
            throw new RuntimeException(e);
        } finally {
            //each upload has its own transfer manager, with its threads and its S3 client
            tx.shutdownNow();
        }

        return true;
    }

    /**
     * Store auth token and username in SharedPreferences
     *
     * @param username
     */
    public static void storeToken(Activity activity, String username) {
        String prefsPackageName = ((AndroidWebRecorder) activity.getApplication()).getPrefsName();
        SharedPreferences settings = activity.getSharedPreferences(prefsPackageName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(AUTH_TOKEN_KEY, AUTH_TOKEN);
        editor.putString(USERNAME_KEY, username);
        editor.apply();
    }

    /**
     * Clears out any auth token or username in SharedPreferences
     */
    private static void clearToken(Activity activity) {
        String prefsPackageName = ((AndroidWebRecorder) activity.getApplication()).getPrefsName();
        SharedPreferences settings = activity.getSharedPreferences(prefsPackageName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(AUTH_TOKEN_KEY);
        editor.remove(USERNAME_KEY);
        editor.apply();
    }

    public static void reloadToken(Activity activity) {
        String prefsPackageName = ((AndroidWebRecorder) activity.getApplication()).getPrefsName();
        SharedPreferences settings = activity.getSharedPreferences(prefsPackageName, Context.MODE_PRIVATE);

        AUTH_TOKEN = settings.getString(AUTH_TOKEN_KEY, NO_AUTH_TOKEN_SET);
    }

    //2xx is good, 4xx is a bad request, anything else is treated as a server problem
    public static HttpResponseStatus getHttpResponseStatus(int statusCode) {
        if (200 <= statusCode && statusCode < 300) {
            return HttpResponseStatus.GOOD;
        } else if (400 <= statusCode && statusCode < 500) {
            return HttpResponseStatus.BAD_REQUEST;
        } else {
            return HttpResponseStatus.BAD_SERVER;
        }
    }

    public static enum HttpResponseStatus {GOOD, BAD_REQUEST, BAD_SERVER}

    /**
     * buildUserAgent
     * Beyond that, I have no idea if it's even thread safe.
     */
    public static void buildUserAgent(Activity activity) {
        String prefsPackageName = ((AndroidWebRecorder) activity.getApplication()).getPrefsName();
        SharedPreferences settings = activity.getSharedPreferences(prefsPackageName, Context.MODE_PRIVATE);

        /*
        Pull back the SharedPrefs value for USER_AGENT and build the current value.
        If there's something different, we'll store the current value back to SharedPrefs.
         */

        String savedUserAgent = settings.getString(USER_AGENT_KEY, USER_AGENT);

        String myVersion = "unknown_version";
        try {
            PackageManager m = activity.getPackageManager();
            PackageInfo pInfo = m.getPackageInfo(activity.getPackageName(), 0);
            myVersion = pInfo.versionName;
        } catch (Exception ignored) {
        }

        USER_AGENT = String.format(Locale.US, "NorvoTia Recorder/%s (%s; Android %s)",
                myVersion,
                activity.getResources().getString(R.string.screen_type),
                Build.VERSION.RELEASE);

        //check to see if it's already stored
        if (!savedUserAgent.equals(USER_AGENT)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(USER_AGENT_KEY, ApiUtils.USER_AGENT);
            editor.apply();
        }

        Utils.log(Utils.LogLevel.DEBUG, String.format(Locale.US, "USER_AGENT set to %s", USER_AGENT));
    }

    @SuppressLint("SdCardPath")
    private static String buildStoragePath(Context context, boolean cleanupOldPaths) {
        String returnString = null;

        if (context != null) {
            File filesDir = context.getFilesDir();
            String rootPath = filesDir.getAbsolutePath();
            STORAGE_PATH_BASE = rootPath + "/NorvoTia/recordings/";
            UPLOAD_PATH_BASE = rootPath + "/NorvoTia/uploadings/";
        }
        if (cleanupOldPaths) cleanupOldStudies();

        File rootDirectory = new File(STORAGE_PATH_BASE + Utils.getTime());
        rootDirectory.mkdirs();
        STORAGE_PATH = rootDirectory.getAbsolutePath();
        returnString = STORAGE_PATH;

        return returnString;
    }

    /**
     * getStoragePath
     * Will give back the directory path for the recording of the current study,
     * creating a new one if needed.
     *
     * @param makeNewPath forces a new directory and cleans up the old ones
     * @return
     */
    public static String getStoragePath(Context context, boolean makeNewPath) {

        String returnString = null;
        if (makeNewPath) {
            if (STORAGE_PATH != null) {
                STORAGE_PATH = null;
            }
        }
        returnString = (STORAGE_PATH != null) ? STORAGE_PATH : buildStoragePath(context, makeNewPath);

        return returnString;
    }

    @SuppressLint("SdCardPath")
    public static String getUploadPathBase(Context context, boolean makeNewPath) {
        if (makeNewPath) {
            if (UPLOAD_PATH_BASE != null) {
                UPLOAD_PATH_BASE = null;
            }
        }

        if (UPLOAD_PATH_BASE == null) {
            File filesDir = context.getFilesDir();
            String rootPath = filesDir.getAbsolutePath();
            UPLOAD_PATH_BASE = rootPath + "/NorvoTia/uploadings/";
        }
        return UPLOAD_PATH_BASE;
    }

    public static String getSystemInfo(int screenWidth, int screenHeight, long availableMegs) {
        JsonObject outerJSON = new JsonObject();
        JsonObject systemInfoJSON = new JsonObject();

        systemInfoJSON.addProperty("DeviceBrand", Build.BRAND);
        systemInfoJSON.addProperty("DeviceManufacturer", Build.MANUFACTURER);
        systemInfoJSON.addProperty("DeviceModel", Build.MODEL);
        systemInfoJSON.addProperty("DeviceProduct", Build.PRODUCT);
        systemInfoJSON.addProperty("SDKVersion", Build.VERSION.SDK_INT);
        systemInfoJSON.addProperty("AndroidReleaseVersion", Build.VERSION.RELEASE);
        systemInfoJSON.addProperty("ScreenWidth", screenWidth);
        systemInfoJSON.addProperty("ScreenHeight", screenHeight);
        systemInfoJSON.addProperty("AvailableMemoryMegs", availableMegs);
        systemInfoJSON.addProperty("CpuCores", getNumCpuCores());
        systemInfoJSON.addProperty("FreeInternalStorageSpace", Utils.getFreeInternalStorageSpace());

        outerJSON.add("AndroidSystemInformation", systemInfoJSON);

        String toReturn = "";
        try {
            toReturn = Utils.jsonToPrettyString(outerJSON);
        } catch (JSONException ex) {
            //DO NOTHING - FIXME: figure out what to do here
        }

        return toReturn;
    }

    private static int getNumCpuCores() {

        File dir = new File("/sys/devices/system/cpu/");

        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {

                // Check if filename is "cpu", followed by one or more digits
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        File[] files = dir.listFiles(new CpuFilter());

        return files.length;
    }

    private static void cleanupOldStudies() {
        if (STORAGE_PATH_BASE != null) recursiveDelete(new File(STORAGE_PATH_BASE), false);
    }

    public static void cleanupLastStudy() {
        if (STORAGE_PATH != null) recursiveDelete(new File(STORAGE_PATH), true);
        STORAGE_PATH = null;
    }

    public static void cleanUpUpload(String uploadFilePath) {
        //just get rid of the directory where the zip file is the root
        if (uploadFilePath != null) recursiveDelete(new File(uploadFilePath).getParentFile(), true);
    }

    private static void recursiveDelete(File file, boolean deleteCurrent) {

        if (file == null || !file.exists()) return;

        if (file.isDirectory()) {
            for (File child : file.listFiles()) recursiveDelete(child, true);
        }

        if (deleteCurrent) {
            File to = new File(file.getAbsolutePath() + Utils.getTime());
            file.renameTo(to);
            to.delete();
        }
    }

    public static String getPostStudyUrl(int resultGuid) {
        return String.format(Locale.US, "%s/results/%d/survey/start?t=%s", URL_BASE, resultGuid, AUTH_TOKEN);
    }

    public static String getPostStudyCompletedUrl(int resultGuid) {
        return String.format(Locale.US, "%s/results/%d/survey/finish", URL_BASE, resultGuid);
    }

    public static String getThrowableExceptionMessageString(Throwable throwable) {
        String returnString = "";

        //need a catch to capture those "ambiguous Service Intent" - the message is:
        //"Intent ComponentInfo{packagename/ServiceClassName} cannot be executed as no component was specified."
        //so we just want to strip off the tail and keep what comes before " ComponentInfo"
        if (throwable.getMessage() != null && throwable.getMessage().contains(" ComponentInfo")) {
            returnString += throwable.getMessage().split(" ComponentInfo")[0];
        } else if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
            returnString += throwable.getMessage();
        } else if (!throwable.toString().isEmpty()) {
            returnString += throwable.toString();
        }

        return returnString;
    }

    public static String getThrowableStacktraceString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    //copies a single file
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public static String getUsername(Activity activity) {
        String prefsPackageName = ((AndroidWebRecorder) activity.getApplication()).getPrefsName();
        SharedPreferences settings = activity.getSharedPreferences(prefsPackageName, Context.MODE_PRIVATE);
        return settings.getString(ApiUtils.USERNAME_KEY, ApiUtils.NO_USERNAME_SET);
    }

    /**
     * Parses the bytes of the typed input as JSON
     *
     * @return the parsed json element
     */
    public static JsonElement typedInputToJsonElement(TypedInput typedInput) {
        return Utils.stringToJsonElement(new String(((TypedByteArray) typedInput).getBytes()));
    }

    public static String stripForwardSlash(String oldBase) {
        String toReturn = oldBase;

        if (oldBase.endsWith("/")) {
            toReturn = oldBase.substring(0, oldBase.length() - 1);
        }

        return toReturn;
    }
}
