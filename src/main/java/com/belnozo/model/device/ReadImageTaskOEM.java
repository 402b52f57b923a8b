package com.belnozo.model.device;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.io.File;
import java.time.LocalDateTime;

import jssc.SerialPort;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerial;

/**
 * Drives image capture on an OEM device over its serial port. The constructor saves some device
 * properties and changes them for capture, and resetOrignalOperativeMode writes the saved values
 * back. Every public action first polls oemImageProcess every 300 ms and waits until it is false.
 */
public class ReadImageTaskOEM{


	/**
	 * Static, so each new instance replaces the page for all instances, including capture threads
	 * that are already running.
	 */
	private static ImageCapturePage imageCapturePage = null;
	private SerialPort comPort = null;
	public boolean oemImageProcess = false;
	/**
	 * Starts true. Each capture task sets it false when it starts and back to true in its finally
	 * block, even when the capture fails.
	 */
	public boolean oemImageTaskComplete = true;
	private int contrastValue = 0;
	private int brightnessValue = 0;
	/**
	 * Kept as "jpg" when the device reports a format other than 1 or 2.
	 */
	private String imageType = "jpg";

	//property ids and variables for oem devices
	//image capture properties
	private static final int PROPERTY_ImageFormatter_ImageContrastValue = 0x68B4;
	private static final int PROPERTY_ImageFormatter_ImageBrightnessValue = 0x68B5;
	private static final int PROPERTY_NumberOfAutoCaptureImage = 0x2F0D;
	private static final int PROPERTY_ImageChannel_TxMode = 0x2F0C;
	//ImageChannel_TxMode properties
	private static final int TxMode_NO_TX = 0;
	private static final int TxMode_COMPLETE_MOVIE = 1;
	private static final int TxMode_ALL_PROCESSED = 2;
	private static final int TxMode_ONLY_NOT_DECODED = 3;
	private static final int TxMode_ONLY_DECODED = 4;
	private static final int TxMode_ALL = 5;
	private static final int TxMode_ONLY_MISDECODED = 6;
	//decode properties
	private static final int PROPERTY_OperativeMode_ScanMode = 0x6914;
	private static final int VALUE_OperativeMode_ScanMode_TriggerSingle  = 0;
	//skip first set of image buffer property
	private static final int PROPERTY_SkipImageNumber = 0x59D8;
	private static final int VALUE_SkipImageNumber = 3;
	private static int PROPERTY_ImageFormatter_ImageFormat = 0x68b1;
	/**
	 * These three originals are filled by the constructor and written back by
	 * resetOrignalOperativeMode.
	 */
	private int valueOrignalOperativeMode;
	private int valueOrignalSkipImageNumber;
	private int valueOrignalNumberOfAutoCaptureImage;
	public ReadImageTaskOEM(ImageCapturePage _imageCapturePage, Connection connection) {
		imageCapturePage = _imageCapturePage;
		// This cast is outside the try, so a connection that is not an HHRSerial throws to the
		// caller.
		HHRSerial deviceOemConnection = (HHRSerial) connection;
		SerialPort deviceOemSerialPort = deviceOemConnection.getSerialPort();
		//get reference to latest serial port
		comPort = deviceOemSerialPort;
		// A failure here is only printed and the constructor still returns. Steps after the
		// failing one are skipped, and their fields keep their defaults.
		try {
			//get device's orignal global contrast value
			contrastValue = DespHandler.despGetProperty(comPort, PROPERTY_ImageFormatter_ImageContrastValue);
			//get device's orignal global brightness value
			brightnessValue = DespHandler.despGetProperty(comPort, PROPERTY_ImageFormatter_ImageBrightnessValue);
			//get original image format value
			int imageTypeNumber = DespHandler.despGetProperty(comPort, PROPERTY_ImageFormatter_ImageFormat);
			if (imageTypeNumber==1) {//if jpg
				imageType = "jpg";
			}
			else if (imageTypeNumber==2) {//if bmp
				imageType = "bmp";
			}
			//set scan mode to trigger type
			//if orignal not equals to desired then update
			valueOrignalOperativeMode = DespHandler.despGetProperty(comPort, PROPERTY_OperativeMode_ScanMode);
			// Each property is written only when it differs, so a device already in the wanted
			// state gets no configure command.
			if(valueOrignalOperativeMode != VALUE_OperativeMode_ScanMode_TriggerSingle)
				DespHandler.despConfigureProperty(comPort, PROPERTY_OperativeMode_ScanMode, VALUE_OperativeMode_ScanMode_TriggerSingle);
			//set num of skip buffer
			//if orignal not equal to desired then update
			valueOrignalSkipImageNumber = DespHandler.despGetProperty(comPort, PROPERTY_SkipImageNumber);
			if(valueOrignalSkipImageNumber != VALUE_SkipImageNumber)
				DespHandler.despConfigureProperty(comPort, PROPERTY_SkipImageNumber, VALUE_SkipImageNumber);
			//set numberOfAutoCaptures
			//if orignal not equals to desired then update
			valueOrignalNumberOfAutoCaptureImage = DespHandler.despGetProperty(comPort, PROPERTY_NumberOfAutoCaptureImage);
			// Auto capture takes exactly one image per command.
			if(valueOrignalNumberOfAutoCaptureImage != 1)
				DespHandler.despConfigureProperty(comPort, PROPERTY_NumberOfAutoCaptureImage, 1);

		}catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
	//restore the device's original property values
	public void resetOrignalOperativeMode() {
		try {
			//if one of the image capture is running
			while(oemImageProcess)
			{
				Thread.sleep(300);
			}
			int currentValueOfOperativeMode = DespHandler.despGetProperty(comPort, PROPERTY_OperativeMode_ScanMode);
			//Reset operative mode property if current value not equal to original
			if(currentValueOfOperativeMode != valueOrignalOperativeMode)
				DespHandler.despConfigureProperty(comPort, PROPERTY_OperativeMode_ScanMode, valueOrignalOperativeMode);
			//Reset skipImage property if current value not equal to original
			int currentValueOfSkipImageNumber = DespHandler.despGetProperty(comPort, PROPERTY_SkipImageNumber);
			if(currentValueOfSkipImageNumber != valueOrignalSkipImageNumber)
				DespHandler.despConfigureProperty(comPort, PROPERTY_SkipImageNumber, valueOrignalSkipImageNumber);
			//Reset autoCaptureNumber if current value not equal to original
			int currentValueOfNumberOfAutoCaptureImage = DespHandler.despGetProperty(comPort, PROPERTY_NumberOfAutoCaptureImage);
			if(currentValueOfNumberOfAutoCaptureImage != valueOrignalNumberOfAutoCaptureImage){
				DespHandler.despConfigureProperty(comPort, PROPERTY_NumberOfAutoCaptureImage, valueOrignalNumberOfAutoCaptureImage);
			}

		}catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
	//set latest contrast and brightness value
	public void setContrastAndBrightness(int latestContrastValue, int latestBrightnessValue) {
		try {
			//if one of the image capture tasks is running
			while(oemImageProcess)
			{
				Thread.sleep(300);
			}
			//if there is change in number then reset it
			if(contrastValue!= latestContrastValue) {
				contrastValue = latestContrastValue;
				DespHandler.despConfigureProperty(comPort, PROPERTY_ImageFormatter_ImageContrastValue, contrastValue);
			}
			//if there is change in number then reset it
			if(brightnessValue!= latestBrightnessValue) {
				brightnessValue = latestBrightnessValue;
				DespHandler.despConfigureProperty(comPort, PROPERTY_ImageFormatter_ImageBrightnessValue, brightnessValue);
			}
			//reset changeImageCapturesParameters flag
			imageCapturePage.changedImageCapturesParameters = false;
		}catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
	//last known contrast value
	public int getContrast()
	{
		return contrastValue;
	}
	//last known brightness value
	public int getBrightness()
	{
		return brightnessValue;

	}
	/**
	 * Sets the image channel to send no images, after any running capture finishes.
	 */
	public void turnOffImageCaptureOnOemDevice() {
		try {
			//if one of the image capture tasks is running
			while(oemImageProcess)
			{
				Thread.sleep(300);
			}
			//turn off image capture on trigger
			DespHandler.despConfigureProperty(comPort, PROPERTY_ImageChannel_TxMode, TxMode_NO_TX);
		}catch (Exception ex) {
			System.out.println(ex.toString());
		}

	}
	//send image capture auto command using serial port
	public void captureAutoImage() {
		try {

			oemImageTaskComplete = false;
			//wait until the running image capture task finishes
			while(oemImageProcess)
			{
				Thread.sleep(300);
			}
			if(DespHandler.despGetProperty(comPort, PROPERTY_ImageChannel_TxMode)!=TxMode_ALL) {
				DespHandler.despConfigureProperty(comPort, PROPERTY_ImageChannel_TxMode, TxMode_ALL);
			}

			//update contrast and brightness value
			imageCapturePage.updateImageCapturesParameters();

			//capture one image
			String filePath = DespHandler.despCaptureAutoImage(comPort, imageCapturePage, imageType, this);
			// This call waits on oemImageProcess again before switching transmission off.
			turnOffImageCaptureOnOemDevice();
			imageCapturePage.addImageOEM(filePath,"");

		}catch (Exception ex) {
			System.out.println(ex.toString());
		}
		finally{
			oemImageTaskComplete = true;
		}
	}
	//create seperate thread to capture image on trigger using serial
	public void captureOnTriggerImage() {
		try {
			//wait until the running image capture task finishes
			while(oemImageProcess)
			{
				Thread.sleep(300);
			}
			//create runnable and thread
			Runnable r = new ImageCaptureOnTriggerRunnable(this);
			new Thread(r).start();
		}catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
	//create separate thread to capture image once on decode
	public void captureOnDecodeImage() {
		try {
			//wait until the running image capture task finishes
			while(oemImageProcess)
			{
				Thread.sleep(300);
			}
			//create runnable and thread
			Runnable r = new ImageCaptureOnDecodeRunnable(this);
			new Thread(r).start();
		}catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
	/**
	 * Builds a path of the form <appdata>/temp/images/<prefix><time><ext>. "raw" uses ".bmp".
	 * "jpg2000" and unknown types get no extension, and an unknown capture mode gets no prefix.
	 */
	public static String generateImageFilePath(String fileExtension, String captureMode) {
		String extension = "";
		//get image type extension
		switch (fileExtension) {
		// case "raw" for raw image type
		case "raw":
			extension = ".bmp";
			break;
		case "bmp":
			extension = ".bmp";
			break;
		case "tiff":
			extension = ".tif";
			break;
		case "jpg":
			extension = ".jpeg";
			break;
		case "jpg2000":
		default:
			break;
		}
		String filename = "";
		//get current time string
		String imgTime = getTimeString();
		//get capture mode initial
		switch (captureMode) {
		case "CaptureAuto":
			filename = "A_";
			break;
		case "CaptureOnTrigger":
			filename = "T_";
			break;
		case "CaptureOnDecode":
			filename = "D_";
			break;
		default:
			break;
		}
		//concatenate capture mode initial and time
		filename += imgTime;
		//get filePath
		String path = AppDataProps.get().getAppDataPath() + File.separator + "temp"
				+ File.separator + "images";
		File customDir = new File(path);
		// A failed mkdirs is only printed, and the path is still returned.
		if (!customDir.exists()) {
			if (customDir.mkdirs())
				System.out.println(customDir + " was created");
			else
				System.out.println(customDir + " was not created");
		}
		String filePath = customDir + File.separator + filename + extension;
		//escape backslashes in the path
		filePath = filePath.replace("\\", "\\\\");
		return filePath;
	}
	//get current time struct and convert int to String
	public static String getTimeString() {
		//get current time
		LocalDateTime t = LocalDateTime.now();
		//concatenate int values to String
		return String.format("%04d%02d%02d%02d%02d%02d%09d", t.getYear(),t.getMonthValue(), t.getDayOfMonth(),t.getHour(),t.getMinute(),t.getSecond(),t.getNano());
	}
	//represents a thread which takes image capture on trigger
	private class ImageCaptureOnTriggerRunnable implements Runnable {
		ReadImageTaskOEM readImageTaskOEM = null;
		public ImageCaptureOnTriggerRunnable(ReadImageTaskOEM _readImageTaskOEM) {
			readImageTaskOEM = _readImageTaskOEM;
		}
		/**
		 * Ensures transmit-all mode once, then captures repeatedly. latestCaptureButton is re-read
		 * before every capture.
		 */
		public void run() {
			try {
				oemImageTaskComplete = false;
				//set image capture on trigger property
				if(DespHandler.despGetProperty(comPort, PROPERTY_ImageChannel_TxMode)!=TxMode_ALL) {
					DespHandler.despConfigureProperty(comPort, PROPERTY_ImageChannel_TxMode, TxMode_ALL);
				}
		        //capture images when capturebutton is ON
		        while (imageCapturePage.latestCaptureButton.equals("btnImgCaptureOnTrigger") ) {

		        	//update contrast and brightness value
		        	imageCapturePage.updateImageCapturesParameters();

		        	//capture image on trigger
					String filePath = DespHandler.despCaptureOnTriggerImage(comPort, imageCapturePage, imageType, readImageTaskOEM);
					//if there is no error capturing image
					if(!filePath.equals("")) {
						imageCapturePage.addImageOEM(filePath,"");
					}
				  }
			}
			catch (Exception ex) {
				System.out.println(ex.toString());
			}
			finally {
				oemImageTaskComplete = true;
			}
		}
	}
	//represents a thread which takes image capture once on decode
	private class ImageCaptureOnDecodeRunnable implements Runnable {
		ReadImageTaskOEM readImageTaskOEM = null;
		public ImageCaptureOnDecodeRunnable(ReadImageTaskOEM _readImageTaskOEM) {
			readImageTaskOEM = _readImageTaskOEM;
		}
		/**
		 * Uses the only-decoded transmit mode, so only frames that decoded are captured. result[0]
		 * is the file path (empty means no image), and result[1] is handed to the page with it.
		 */
		public void run() {
			try {
				oemImageTaskComplete = false;
				if(DespHandler.despGetProperty(comPort, PROPERTY_ImageChannel_TxMode)!=TxMode_ONLY_DECODED) {
				DespHandler.despConfigureProperty(comPort, PROPERTY_ImageChannel_TxMode, TxMode_ONLY_DECODED);
				}
				//capture images when capturebutton is ON
		        while (imageCapturePage.latestCaptureButton.equals("btnImgCaptureOnDecode")) {
		        //update contrast and brightness value
		        imageCapturePage.updateImageCapturesParameters();
		        //capture image on one decode
		        String[] result = DespHandler.despCaptureOnDecodeImage(comPort,imageCapturePage, imageType, readImageTaskOEM);
		        //if there is no error capturing image
				if(!result[0].equals("")) {
					imageCapturePage.addImageOEM(result[0], result[1]);
				}
		        }
			}
			catch (Exception ex) {
				System.out.println(ex.toString());
			}
			finally {
				oemImageTaskComplete = true;
			}
		}
	}

}
