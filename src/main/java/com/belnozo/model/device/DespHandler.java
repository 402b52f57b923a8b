/*
 * Static helpers that run DESP library operations over a jssc serial port, creating a new Desp
 * object for each call: setting and reading numeric properties, capturing images to files, and
 * moving JS files to and from the device. The three capture methods set
 * readImageTaskOEM.oemImageProcess to true just while a download runs and back to false after it.
 * The trigger and decode captures retry every 300 ms until a download succeeds, or until the
 * ImageCapturePage shows that another button was pressed or the capture parameters changed.
 */
package com.belnozo.model.device;

import JavaDespLibrary.Desp;

import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;

public class DespHandler {
    private static final int  PROPERTY_ImageChannel_TxMode = 0x2F0C;
    /**
     * Transmission-mode selectors; the capture methods pass TxMode_ALL or TxMode_ONLY_DECODED as
     * the second argument of DespImageDownloadxAladdin.
     */
    private static final int  TxMode_NO_TX = 0;
    private static final int  TxMode_COMPLETE_MOVIE = 1;
    private static final int  TxMode_ALL_PROCESSED = 2;
    private static final int  TxMode_ONLY_NOT_DECODED = 3;
    private static final int  TxMode_ONLY_DECODED = 4;
    private static final int  TxMode_ALL = 5;
    private static final int  TxMode_ONLY_MISDECODED = 6;

    private static final int  PROPERTY_OperativeMode_ScanMode = 0x6914;
    private static final int  VALUE_OperativeMode_ScanMode_TriggerSingle = 0x00;
    private static final int  Trigger_Enable = 1;
    private static final int  Trigger_Disable = 0;

    /**
     * A result of -1 is only printed; the caller gets no indication of failure.
     */
    public static void despConfigureProperty(SerialPort comPort, int id, int value) {
        Desp desp = new Desp();
        int result = desp.DespSetProperty(id,value,comPort);
        if(result == -1) //Fail
            System.out.println("despConfigureProperty Failed");
    }

    /**
     * Returns the library's result unchanged.
     */
    public static int despGetProperty(SerialPort comPort, int id) {
        Desp desp = new Desp();
        int result = desp.DespGetProperty(id,comPort);
        return result;
    }

    /**
     * Captures once in auto mode (first argument 1) with TxMode_ALL and returns the generated path
     * whether or not the download reported success with 1.
     */
    public static String despCaptureAutoImage(SerialPort comPort, ImageCapturePage imageCapturePage, String imageType, ReadImageTaskOEM readImageTaskOEM) {
        String filePath;
        Desp desp = new Desp();
        filePath = ReadImageTaskOEM.generateImageFilePath(imageType,  "CaptureAuto");

        readImageTaskOEM.oemImageProcess = true;
        //Choose Auto mode
        System.out.println("DespImageDownloadxAladdin Start!!\n");
        if(desp.DespImageDownloadxAladdin(1,TxMode_ALL,filePath,comPort) == 1)
            System.out.println("DespImageDownloadxAladdin Success!!\n");
        readImageTaskOEM.oemImageProcess = false;

        return filePath;
    }

    /**
     * Returns the path of the first successful download, or the empty string if the loop ends
     * because the page's state changed first.
     */
    public static String despCaptureOnTriggerImage(SerialPort comPort, ImageCapturePage imageCapturePage, String imageType, ReadImageTaskOEM readImageTaskOEM) {
        String filePath = "";
        Desp desp = new Desp();
        boolean checkFinish = false;
        //wait until image is downloaded or user clicks any thing
        while ((checkFinish == false) && (imageCapturePage.latestCaptureButton.equals("btnImgCaptureOnTrigger")) && (imageCapturePage.changedImageCapturesParameters == false)) {
            String tempFilePath = ReadImageTaskOEM.generateImageFilePath(imageType, "CaptureOnTrigger");

            //Choose Trigger mode
            readImageTaskOEM.oemImageProcess = true;
            // Mode argument 0 selects trigger capture; a return of 1 counts as success and ends
            // the loop.
            if (desp.DespImageDownloadxAladdin(0, TxMode_ALL, tempFilePath, comPort) == 1) {
                filePath = tempFilePath;
                checkFinish = true;
            }
            readImageTaskOEM.oemImageProcess = false;

            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                Logger.getLogger(DespHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return filePath;
    }

    /**
     * Like despCaptureOnTriggerImage but asks only for decoded images, and also returns the
     * decoded label.
     */
    public static String[] despCaptureOnDecodeImage(SerialPort comPort, ImageCapturePage imageCapturePage, String imageType, ReadImageTaskOEM readImageTaskOEM) {
        String filePath = "";
        Desp desp = new Desp();
        boolean checkFinish = false;
        //wait until image is downloaded or user clicks any thing
        while ((checkFinish == false) && (imageCapturePage.latestCaptureButton.equals("btnImgCaptureOnDecode")) && (imageCapturePage.changedImageCapturesParameters == false)) {
            String tempFilePath = ReadImageTaskOEM.generateImageFilePath(imageType, "CaptureOnDecode");

            //Choose Trigger mode
            readImageTaskOEM.oemImageProcess = true;
            if (desp.DespImageDownloadxAladdin(0, TxMode_ONLY_DECODED, tempFilePath, comPort) == 1) {
                filePath = tempFilePath;
                checkFinish = true;
            }
            readImageTaskOEM.oemImageProcess = false;

            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                Logger.getLogger(DespHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // The static Desp.result field is read after the loop ends whether or not a download
        // succeeded, so it is returned alongside an empty path too.
        String decodedLabel = Desp.result;
        return new String[]{filePath, decodedLabel};
    }

    /**
     * Both JS transfer helpers return the library's status code unchanged for the caller to check.
     */
    public static int despDownloadJsFile(SerialPort comPort, String filePath, String fileName) {
        Desp desp = new Desp();
        int result = desp.DespJSDownloadxAladdin (filePath, fileName, comPort);
        return result;
    }

    public static int despUploadJsFile(SerialPort comPort, String filePath, String fileName) {
        Desp desp = new Desp();
        int result = desp.DespJSUploadxAladdin (filePath, fileName, comPort);
        return result;
    }
}
