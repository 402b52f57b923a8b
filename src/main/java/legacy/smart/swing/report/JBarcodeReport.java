/*
 * Abstract Swing panel for the barcode configuration report, with factories that choose the
 * concrete panel from the device manager: devices whose isMuseo() is true get
 * JBarcodeReportConfigMuseo, and all others get JBarcodeReportConfig.
 */
package legacy.smart.swing.report;

import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;

import legacy.smart.hhr.device.DeviceManager;

public abstract class JBarcodeReport extends JPanel {

    /**
     * Named values for the barcode2D argument of getJBarcodeReport.
     */
    public static final boolean barcode2DRequest = true;
    public static final boolean barcodeLinearRequest = false;

    public static JBarcodeReport getJBarcodeReport(Component _parent, DeviceManager deviceManager, boolean barcode2D) throws Exception {
        if (deviceManager.isMuseo()) {
            return new JBarcodeReportConfigMuseo(_parent, deviceManager, barcode2D);
        }
        // The barcode2D flag goes only to the isMuseo variant; this panel takes no such flag.
        return new JBarcodeReportConfig(_parent, deviceManager);
    }

    public static JBarcodeReport getJBarcodeReport(Component _parent, DeviceManager deviceManager) throws Exception {
        // Defaults to false, the value of barcodeLinearRequest.
        return getJBarcodeReport(_parent, deviceManager, false);
    }

    public abstract File getHtml();
}
