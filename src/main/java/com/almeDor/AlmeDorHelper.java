/*
 * Downloads option data for one application id into a cmsData.xml file under the assets folder of
 * a given flavor directory. main stores the id and directory in static fields and builds the query
 * URL from the id. prepareCmsDataFiles checks that URL and the directory and sets the assets path,
 * then downLoadCmsData streams the server's answer into the file. The calls must run in that
 * order, since each step reads static state the step before it set.
 */
package com.almeDor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Ova klasa ima metode koje pomažu pri kreiranju i čuvanju fajlova sa opcijama za aplikaciju.
 */
public class AlmeDorHelper {

    static final String TAG = "CmsData: ";

    private static final int size = 1024;

    private static String cmsDataPath;

    private static final String serverSkriptBase = "http://cms-server.example/NEWCMS/getOptions.php?identity=";

    private static String serverSkript;

    static String applicationIdForCurrentProductFlavor;

    private static String currentProductFlavorPath;

    public static void main(String[] args) {
        // Anything but exactly two arguments ends the run silently, with nothing downloaded or
        // written.
        if (args == null || args.length != 2) {
            return;
        }

        applicationIdForCurrentProductFlavor = args[0];
        // The id is appended unencoded, so an id of abc yields a query ending in
        // identity=abc&cmsVersion=3.5.1.
        serverSkript = serverSkriptBase + applicationIdForCurrentProductFlavor + "&cmsVersion=3.5.1";
        currentProductFlavorPath = args[1];
        prepareCmsDataFiles();
    }

    private static void prepareCmsDataFiles() {
        int lastIndex = serverSkript.lastIndexOf('/');

        // Rejects a URL with no dot after its first character, with no slash, or ending in a
        // slash.
        if (serverSkript.lastIndexOf('.') < 1 || lastIndex < 0 || lastIndex >= serverSkript.length() - 1) {
            System.err.println("URL za cmsData nije validan !!!");
            return;
        }

        // A missing flavor directory ends the run without any message, unlike a bad URL.
        if(!new File(currentProductFlavorPath).exists()) {
            return;
        }

        cmsDataPath = currentProductFlavorPath+"/assets";

        downLoadCmsData();
    }

    /**
     * Downloads cms data.
     * @return true ako je uspesno preuzet cmsData.xml, u ostalim slucajevim vraca je false
     */
    private static boolean downLoadCmsData() {
        System.out.println(TAG + "Preuzimam cmsData za "+applicationIdForCurrentProductFlavor);
        File dir = new File(cmsDataPath);

        if (!dir.exists()) {
            // Only one level is created, which is enough because the flavor directory was checked
            // to exist.
            dir.mkdir();
        }

        File f = new File(cmsDataPath, "cmsData.xml");

        InputStream is = null;
        BufferedOutputStream fos = null;
        boolean preuzet = false;

        try {
            URL url = new URL(serverSkript);
            is = url.openConnection().getInputStream();
            // The whole answer is buffered in memory, 1024 bytes at a time, before cmsData.xml is
            // opened.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[size];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                data.write(buffer, 0, bytesRead);
            }
            fos = new BufferedOutputStream(new FileOutputStream(f));
            data.writeTo(fos);
            preuzet = true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println();
            System.out.println();
            System.err.println(TAG + "Greska kod preuzimanja za " + applicationIdForCurrentProductFlavor);
            System.out.println();
            System.out.println();

        } finally {
            try {
                if(is!=null){
                    is.close();
                }

                if(fos!=null) {
                    fos.close();
                }
            } catch (IOException e) {
                // A failed close counts as a failed download even when every byte was written, so
                // the file is then deleted below.
                preuzet = false;
                if (e.getMessage() != null) {
                    System.err.println(TAG + "Download error za" + applicationIdForCurrentProductFlavor+" "+e.getMessage());
                }
            }
        }

        // The file is opened only once the whole answer is read, so a failed download leaves an
        // earlier cmsData.xml as it was; a file that was opened but not fully written is deleted.
        if (preuzet) {
            System.out.println(TAG + "USPESNO preuzet cmsData za " + applicationIdForCurrentProductFlavor);
            return true;
        } else {
            if (fos != null) {
                f.delete();
            }
            System.err.println(TAG + "NEUSPESNO preuzet cmsData za " + applicationIdForCurrentProductFlavor);
            return false;
        }

    }
}
