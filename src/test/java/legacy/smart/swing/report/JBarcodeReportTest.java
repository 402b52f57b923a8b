/*
 * For two demo models, reads the device configuration, sets two parameters, and builds the barcode
 * sheet the way the actions do. It then checks that every image tag in the sheet's HTML points to
 * a readable image file, and that the HTML renders to a non-empty PDF. Between the two sheets it
 * checks that turning on concatenation and hidden text leaves the barcode values unchanged.
 */
package legacy.smart.swing.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.util.BarCodeInfo;
import legacy.smart.util.FileUtil;
import legacy.smart.util.VelocityHelper;

import org.junit.Test;
import org.xhtmlrenderer.simple.PDFRenderer;

/**
 * Barcode configuration sheets, 1D and 2D, shown as HTML with barcode images and saved as PDF
 * (needs a display).
 */
public class JBarcodeReportTest {

	/**
	 * Holds the report built by the last sheet call, so the test can inspect it afterwards.
	 */
	JBarcodeReport report;

	/** Builds the sheet as ACT_BARCODE / ACT_BARCODE2D do; returns how many images it shows. */
	private int sheet(String model, boolean barcode2D) throws Exception {
		// The model must exist in the configuration repository with release "1.00", otherwise id
		// is null.
		DeviceId id = ConfigRepository.get().getDeviceByNameAndSwRelease(model, "1.00");
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		dm.getConf().getParameterByName("ReadTimeout").setActualValue("120");
		dm.getConf().getParameterByName("BeepEnable").setActualValue("0");
		report = JBarcodeReport.getJBarcodeReport(null, dm, barcode2D);
		File html = report.getHtml();

		int images = 0;
		// Captures each src attribute. It must be a file URL, otherwise turning it into a File
		// throws.
		Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(FileUtil.readFully(html));
		while (m.find()) {
			File gif = new File(new java.net.URL(m.group(1)).toURI());
			assertTrue(gif + "", ImageIO.read(gif).getWidth() > 0);
			images++;
		}
		// as ACT_PDF_REPORT does
		File pdf = new File(html + ".pdf");
		PDFRenderer.renderToPDF(html.toURI().toURL().toExternalForm(), pdf.toString());
		assertTrue(pdf.length() > 0);
		return images;
	}

	@Test
	public void sheetsShowBarcodesAndSaveAsPdf() throws Exception {
		// Initialised before any sheet is built, because the sheets are produced through it.
		VelocityHelper.init();
		assertTrue(sheet("DEMO LINEAR", false) > 0);
		// concatenated with the text hidden, the codes are joined with commas and stay as they were
		JBarcodeReportConfig linear = (JBarcodeReportConfig) report;
		linear.concatenate = linear.hidetext = true;
		// A snapshot of the values joined with "|", taken before getText so it can be compared
		// with the list afterwards.
		String codes = linear.barcodeList.stream().map(BarCodeInfo::getValue).collect(Collectors.joining("|"));
		linear.getText();
		assertEquals(codes, linear.barcodeList.stream().map(BarCodeInfo::getValue).collect(Collectors.joining("|")));
		assertTrue(sheet("DEMO MUSEO", true) > 0);
	}
}
