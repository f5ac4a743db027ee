/*
 * Static helpers for the app's storage folder, an install timestamp kept in a hidden file, file
 * sizes as text, zipping files and mailing the zip through a chooser, and runtime permission
 * requests. Paths are the root path plus "road_safety_mate", so prepareDedicatedPath must succeed
 * before files are written under getDedicatedPath or getFullFilename. sendMail relies on zipFiles,
 * which names the archive after the first file. The permission methods only launch requests; the
 * answers come back through the caller's result callback under the request codes declared here.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.jalnerio.frederic.roadsafetymate.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Chunk size in bytes, used both for the buffered input stream and for the copy array in
     * zipFiles.
     */
    public static final int BUFFER = 2048;
    /**
     * Request code sent with the location and storage request; the activity's result callback
     * matches on it.
     */
    public final static int MY_MULTIPLE_PERMISSIONS = 1;
    /**
     * Request code for the Bluetooth admin request, kept distinct from the one above so the two
     * answers can be told apart.
     */
    public final static int MY_BLUETOOTH_PERMISSION = 2;


    /**
     * Prepare any needed folder
     *
     * @return
     */
    public static boolean prepareDedicatedPath() {
        boolean result = true;

        final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String targetPath = rootPath + File.separator + "road_safety_mate";
        File dir = new File(targetPath);

        // mkdir creates only the last folder, so external storage must already exist; a folder
        // that is already there counts as success without any call.
        if (!dir.isDirectory()) {
            result = dir.mkdir();
        }

        return result;
    }

    /**
     * Checks if the dedicated directory has been created
     *
     * @return
     */
    public static boolean isDirectoryCreated() {
        // Checks the same path that prepareDedicatedPath builds, without creating anything.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String targetPath = rootPath + File.separator + "road_safety_mate";
        File dir = new File(targetPath);
        return dir.isDirectory();
    }

    public static String getRootPath() {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // If the external memory is not accessible
        if (rootPath == null) {
            rootPath = Environment.getDataDirectory().getAbsolutePath();
        }
        return rootPath;
    }

    /**
     * Get the user install time
     *
     * @return the system time at the time of the installation
     */
    public static long getUserInstallTimeMs() {
        // The first call creates the hidden file, stores the current time and returns that time.
        // Later calls return the stored value, so a file holding 1500000000000 gives 1500000000000
        // on every run. An unreadable file, or a first line that is not a number, leaves the
        // current time as the result.
        String rootPath = FileUtils.getRootPath();
        File hFile = new File(rootPath + File.separator + ".android.system.001");
        long installTimeMs = System.currentTimeMillis();

        // The file does not exist
        if (!hFile.exists()) {
            // Create the hidden file
            try {
                hFile.createNewFile();
                // write the current system time into the file
                BufferedWriter buf = new BufferedWriter(new FileWriter(hFile, true));
                // No line break is written, so readLine on a later call returns the whole number.
                buf.append(Long.toString(System.currentTimeMillis()));
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The hidden file has already been created--> read the value in it which will be the system install time
        else {
            try {
                InputStream instream = new FileInputStream(hFile);

                if (instream != null) {
                    // prepare the file for reading
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);

                    String line = buffreader.readLine();
                    installTimeMs = Long.parseLong(line);
                }
            } catch (NumberFormatException | IOException ex) {
            }
        }
        return installTimeMs;
    }

    /**
     * Return dedicated folder path
     *
     * @return
     */
    public static String getDedicatedPath() {
        // Built on getRootPath, so it follows the data-directory fallback when the external path
        // is null.
        String rootPath = getRootPath();
        String dedicatedPath = rootPath + File.separator + "road_safety_mate";
        return dedicatedPath;
    }

    /**
     * Get APK version number
     *
     * @param _activity
     * @return
     */
    public static String getVersionAsString(Activity _activity) {
        // Returned as is when no activity is given.
        String result = "1.0";
        TypedValue string = new TypedValue();
        if (_activity != null) {
            // The version is stored as a dimen resource; resolving references (true) and coercing
            // the value to text gives its string form.
            _activity.getResources().getValue(R.dimen.version_name, string, true);
            result = (String) string.coerceToString();
        }

        return result;
    }

    /**
     * Return full filename including full folder description
     *
     * @param filename
     * @return
     */
    public static String getFullFilename(String filename) {
        // For example, "trip.log" gives <root>/road_safety_mate/trip.log.
        String path = getDedicatedPath();
        String fullFilename = path + File.separator + filename;
        return fullFilename;
    }

    /**
     * Return file size
     *
     * @param _f
     * @return
     */
    public static String getSizeOfFileAsString(File _f) {
        // Integer division truncates, and the largest unit with a non-zero count is used:
        // 1,500,000 bytes give 0 Gb and 1 Mb, so "1 Mb". A file under 1024 bytes gives "0 Kb".
        long sizeGb = _f.length() / 1073741824;
        long sizeMb = _f.length() / 1048576;
        long sizeKb = _f.length() / 1024;
        String sizeString;
        if (sizeGb > 0) {
            sizeString = Long.toString(sizeGb) + " Gb";
        } else if (sizeMb > 0) {
            sizeString = Long.toString(sizeMb) + " Mb";
        } else {
            sizeString = Long.toString(sizeKb) + " Kb";
        }

        return sizeString;
    }

    /**
     * Delete file
     *
     * @param _file
     */
    public static boolean deleteFile(File _file) {
        // Returns false when the file is absent or could not be removed.
        return _file.delete();
    }


    /**
     * Zip file list
     *
     * @param _files
     * @return
     */
    public static String zipFiles(ArrayList<File> _files) {
        // The archive sits next to the first file; its name replaces the first ".log" in that path
        // with ".zip", so /x/trip.log becomes /x/trip.zip. Null means the input was empty or
        // writing failed.
        String zipFullname;
        // An empty list gives null and creates nothing.
        if (_files.size() == 0) {
            zipFullname = null;
        } else {
            // Get the zip file name
            zipFullname = _files.get(0).getPath().replaceFirst(".log", ".zip");

            try {
                BufferedInputStream origin;
                FileOutputStream dest = new FileOutputStream(zipFullname);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                byte[] data = new byte[BUFFER];

                for (File theFile : _files) {
                    FileInputStream fi = new FileInputStream(theFile);
                    origin = new BufferedInputStream(fi, BUFFER);

                    String fullFilename = theFile.getAbsolutePath();
                    // Each entry keeps only the name after the last "/". Two files with the same
                    // name from different folders would make putNextEntry throw, and the method
                    // would then return null.
                    ZipEntry entry = new ZipEntry(fullFilename.substring(fullFilename.lastIndexOf("/") + 1));

                    out.putNextEntry(entry);
                    int count;

                    // Copies the file in BUFFER-sized chunks; read returns -1 at the end of the
                    // file.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
                // Closing writes the zip's central directory, and the archive cannot be read
                // without it.
                out.close();

            } catch (Exception e) {
                // Any failure while opening, reading or writing gives null, and sendMail then
                // shows no chooser.
                zipFullname = null;
                return zipFullname;
            }
        }
        return zipFullname;
    }

    /**
     * Send Mail
     *
     * @param file
     */
    public static void sendMail(File file, String subject, String detail, Activity _activity, File _imageFile) {
        // Zips the log file together with the optional image, then offers the archive to a mail
        // app through a chooser. The intent carries a fixed recipient, the given subject, and the
        // detail text as the body.
        if (file != null) {

            // Init
            ArrayList<File> theFilesToZip = new ArrayList<>();

            // Add log file
            theFilesToZip.add(file);

            // If image file given
            if (_imageFile != null) {

                theFilesToZip.add(_imageFile);

            }

            String fullZipFilename = FileUtils.zipFiles(theFilesToZip);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, detail);

            // If zipping failed, neither a chooser nor a message appears; the toast shows only for
            // a null log file or an unreadable zip.
            if (fullZipFilename != null) {
                File f = new File(fullZipFilename);
                if (f != null && f.canRead()) {
                    Uri uri = Uri.fromFile(f);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    _activity.startActivity(Intent.createChooser(intent, "Envoyer un mail..."));
                } else {
                    Toast.makeText(_activity, "The file seems to be unreadable.", Toast.LENGTH_LONG).show();
                }
            }

        } else {
            Toast.makeText(_activity, "The file seems to be unreadable.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setPermissions
     *
     * @param _activity
     */
    public static void setPermissionsCore(Activity _activity) {
        // Check if user has accepted to share location. If not request to share.
        int permissionCheck = ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION);
        // The request goes out only when location is not granted; storage is asked for in the same
        // request, and its own state is not checked here.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Needed as well to be able to write on the SDCard
            Log.v("->", "setPermissions MY_ACCESS_FINE_LOCATION");
            RoadSafetyMateLogger.logTofile("INFO", "Demande d'accès ACCESS_FINE_LOCATION et WRITE_EXTERNAL_STORAGE.");
            // The request is asynchronous; the answer reaches the activity's result callback under
            // MY_MULTIPLE_PERMISSIONS.
            ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_MULTIPLE_PERMISSIONS);
        }
    }


    /**
     * setPermissions for Bluetooth
     */
    public static boolean setPermissionsBluetooth(Fragment _fragment) {
        // False means a request has just been launched, not that it was refused; the answer
        // arrives later under MY_BLUETOOTH_PERMISSION.
        boolean permissionGranded = false;
        // Check if Bluetooth admin is accepted permission
        int permissionCheck = ContextCompat.checkSelfPermission(_fragment.getContext(), Manifest.permission.BLUETOOTH_ADMIN);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            Log.v("->", "setPermissions BLUETOOTH");
            RoadSafetyMateLogger.logTofile("INFO", "Demande d'accès BLUETOOTH.");
            // Requesting through the fragment sends the answer to that fragment's callback rather
            // than to its activity.
            _fragment.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, MY_BLUETOOTH_PERMISSION);

        } else {

            permissionGranded = true;

        }
        return permissionGranded;
    }

}
