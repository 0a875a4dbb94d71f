/*
 * Keeps design files in the app's files directory in step with the server. updateUnifiedFiles
 * compares each file's lastModified with the value saved in shared preferences under the file's
 * name and downloads only those that differ, then reloads the color map. A null list instead
 * deletes three fixed local files. Each download is written to a temporary file that is renamed
 * over the target. The saved lastModified changes only after a successful write, so a failed
 * download is tried again on the next call.
 */
package com.fendavel.iriscomodulelib.utils;

import android.content.Context;

import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.UnifiedDesign;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class UnifiedDesignFileDownloader {
    private Context context;
    private ArrayList<UnifiedDesign> filesToUpdate;
    private int currentFileIndex;
    private final String DATE_PATTERN = "MMM-dd-yyyy_HHmmssSSS";

    public UnifiedDesignFileDownloader(Context context){
        this.context = context;
    }

    public void updateUnifiedFiles(ArrayList<UnifiedDesign> designFiles){
        if(designFiles == null){
            deleteDesignFiles();
            RGColorMap.getInstance().reloadColors();
            return; // nothing to update from, we are using default files
        }
        // Iterate over design files
        int len = designFiles.size();
        for(int i = 0 ; i < len ; i++){
            UnifiedDesign cDesign = designFiles.get(i);
            // The key is the design file's name, the same key downloadDesignFile writes after a
            // successful download.
            String lastUpdate = DataStorageManager.getFromSharedPreferences(context, cDesign.getName());
            // compare last modified value from the server with the one in shared prefs
            if(lastUpdate == null || !lastUpdate.equals(cDesign.getLastModified())){
                // missing or outdated locally, download again
                downloadDesignFile(cDesign);
            }
        }
        // Colors are reloaded after all downloads, whether or not each one succeeded.
        RGColorMap.getInstance().reloadColors();
    }

    private void deleteDesignFiles() {
        String colorsFile = context.getFilesDir() + "/" + "colors.js";
        String navigationLogoFile = context.getFilesDir() + "/" + "navigation_bar_logo.png";
        String splashLogoFile = context.getFilesDir() + "/" + "splash_screen_logo.png";

        File colorFile = new File(colorsFile);
        File navbarFile = new File(navigationLogoFile);
        File splashFile = new File(splashLogoFile);

        // Each file is deleted only if present; a SecurityException skips the deletions after it,
        // and delete's result is not checked.
        try{
            if(colorFile.exists()){
                colorFile.delete();
            }
            if(navbarFile.exists()){
                navbarFile.delete();
            }
            if(splashFile.exists()){
                splashFile.delete();
            }
        }
        catch (SecurityException e){
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    private String getFullPathWithRelativePath(String relative){
        // For example, relative "img/logo.png" gives the ICAPI base URL for the current elas URL,
        // followed by "/img/logo.png".
        return ICAPI.getICAPIUrl(RGSystem.getInstance().getElasURL()) + "/" + relative;
    }

    private String getPathOnDevice(String relativePath){
        // Keeps only the last path part. "img/logo.png" gives substring "/logo.png", appended
        // directly to the files dir, while "colors.js" has no slash and gets one added. Both end
        // as filesDir/name.
        int slashPos = relativePath.lastIndexOf('/');
        if(slashPos == -1){
            return context.getFilesDir() + "/" + relativePath;
        }
        String fileName= relativePath.substring(slashPos, relativePath.length());
        return context.getFilesDir() + fileName;
    }

    private void downloadDesignFile(final UnifiedDesign designFile){
        String fullPath = getFullPathWithRelativePath(designFile.getRelativeUrl());
        // The local path comes from the file's name, while the download URL comes from its
        // relative URL.
        String fileDeviceName = getPathOnDevice(designFile.getName());
        // lastModified is saved only when the file was written, so a failed download leaves the
        // old value for the next comparison.
        if(downloadFile(fullPath, fileDeviceName)){
            // update shared preferences
            DataStorageManager.saveToSharedPreferences(context, designFile.getName(), designFile.getLastModified());
        }
    }

    private boolean downloadFile(String fullPath, String fileDeviceName){
        URL url = null;
        boolean success = false;
        HttpURLConnection connection = null;
        try
        {
            url = new URL(fullPath);
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each wait up to 60 seconds; a timeout raises IOException, caught
            // below, and the method returns false.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("GET");

            connection.setDoInput(true);
            int responseCode = connection.getResponseCode();
            // only a 2xx response is written to the file
            if (responseCode >= 200 && responseCode < 300){
                success = writeToFile(fileDeviceName, connection.getInputStream());
            }

        }
        catch (IOException e)
        {
            if (LogDebug.isDebug()) {
                e.printStackTrace();
            }
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including after an exception.
                connection.disconnect();
            }
        }
        return success;
    }

    private static boolean writeToFile(String filePath, InputStream inputStream)
    {
        OutputStream output = null;
        boolean success = false;
        try
        {
            File file = new File(filePath);
            File tempFile = new File(filePath + ".tmp");
            // The data goes to a temporary file that replaces the target only once complete. A
            // read failure partway therefore leaves the existing file and returns false.
            output = new FileOutputStream(tempFile);
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = inputStream.read(buffer)) != -1)
            {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.close();
            output = null;
            // The rename's result is the method's result: true only when all data was written and
            // the temp file replaced the target.
            success = tempFile.renameTo(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Reached with a non-null stream only when writing or flushing threw, since the
                // normal path closes it and sets it to null.
                if (output != null)
                {
                    output.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return success;
    }
}
