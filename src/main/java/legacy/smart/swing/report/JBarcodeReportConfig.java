/*
 * Builds a printable barcode report for a device's configuration and shows it in an embedded XHTML
 * viewer, with a toolbar of layout options. The constructor loads layout settings from
 * preferences, collects barcode entries once from the configuration's pre-print items, changed
 * parameters and post-print items, and then renders. Each toolbar change stores its setting and
 * calls makeTextWorker, which reruns makeText in the background. getText groups the entries
 * according to the options and merges them into a Velocity template, and makeText writes the
 * result to a temporary HTML file. The viewer, the print action and the PDF action all read that
 * file through getHtml.
 */
package legacy.smart.swing.report;

import com.lowagie.tools.Executable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.BarCodeInfo;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.EntitiesUtil;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.VelocityHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.PDFRenderer;
import org.xhtmlrenderer.simple.XHTMLPanel;

public class JBarcodeReportConfig extends JBarcodeReport {

	XHTMLPanel panel;
	FSScrollPane scroll;

	private File html;
	Component parent;
	/**
	 * Layout options; the constructor overwrites each from the stored preference of the same name,
	 * and the toolbar keeps them in step afterwards.
	 */
	boolean concatenate = true;
	boolean hidetext = false;
	int size = 20;
	int height = 10;
	int margin = 20;
	int narrowestBarWidth = 2;
	/**
	 * Maximum width in pixels of each numeric combo box.
	 */
	int sizeIntList = 40;
	String menuSep = "  ";
	/**
	 * fillBarcodeLists fills these once; barcodeList is regrouped on every render, while the pre
	 * and post lists reach the template as they stand.
	 */
	List<BarCodeInfo> barcodeListPre = new ArrayList<BarCodeInfo>();
	List<BarCodeInfo> barcodeList = new ArrayList<BarCodeInfo>();
	List<BarCodeInfo> barcodeListPost = new ArrayList<BarCodeInfo>();
	/**
	 * Every parameter already turned into entries, so a parameter found in more than one source is
	 * emitted only the first time, in the order pre, main, post.
	 */
	List parameterList = new ArrayList();

	private DeviceManager deviceManager;

	private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT") {

		public void actionPerformed(ActionEvent e) {
			try {
				// The PDF is written beside the HTML file with an extra .pdf suffix and is removed
				// when the JVM exits.
				File pdf = new File(getHtml() + ".pdf");
				pdf.deleteOnExit();
				PDFRenderer.renderToPDF(getHtml().toURI().toURL().toExternalForm(), pdf.toString());
				Executable.printDocument(pdf);
			} catch (Exception ex) {
				JException.showException(parent, ex);
			}
		}
	};

	private LResAction ACT_PDF_REPORT = new LResAction("ACT_PDF_REPORT") {

		public void actionPerformed(ActionEvent e) {
			try {
				// A null file means the user cancelled the save dialog, so nothing is rendered.
				File pdf = JUtil.getFileSave("pdf", null);
				if (pdf != null) {
					PDFRenderer.renderToPDF(getHtml().toURI().toURL().toExternalForm(), pdf.toString());
					Executable.openDocument(pdf);
				}
			} catch (Exception ex) {
				JException.showException(parent, ex);
			}
		}
	};

	public JBarcodeReportConfig(Component _parent, DeviceManager deviceManager) throws Exception {
		this.deviceManager = deviceManager;
		parent = _parent;
		// Creates the toolbar first, since the controls built below are added to it later in this
		// constructor.
		initComponents();
		concatenate = AppPreference.getPreferences().getBoolean("BARCODE_CONCATENATE", concatenate);
		hidetext = AppPreference.getPreferences().getBoolean("BARCODE_HIDETEXT", hidetext);
		size = AppPreference.getPreferences().getInt("BARCODE_SIZE", size);
		height = AppPreference.getPreferences().getInt("BARCODE_HEIGHT", height);
		margin = AppPreference.getPreferences().getInt("BARCODE_MARGIN", margin);
		narrowestBarWidth = AppPreference.getPreferences()
				.getInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);

		panel = new XHTMLPanel();
		scroll = new FSScrollPane(panel);

		final JToggleButton ufConcatenateButton = new JToggleButton(JUtil
				.getIcon(LRes.getString("BARCODE_CONCATENATE_IMAGE")));
		final JToggleButton ufTextButton = new JToggleButton(JUtil.getIcon(LRes.getString("BARCODE_HIDETEXT_IMAGE")));

		// Choices run from 1 to 100 for size and height, 1 to 200 for margin and 1 to 5 for the
		// narrowest bar width.
		Vector sizeV = new Vector();
		for (int i = 1; i <= 100; i++) {
			sizeV.add(new Integer(i));
		}
		final JComboBox jcSizeList = new JComboBox(sizeV);
		jcSizeList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

		Vector hV = new Vector();
		for (int i = 1; i <= 100; i++) {
			hV.add(new Integer(i));
		}
		final JComboBox jcHList = new JComboBox(hV);
		jcHList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

		Vector mV = new Vector();
		for (int i = 1; i <= 200; i++) {
			mV.add(new Integer(i));
		}
		final JComboBox jcMList = new JComboBox(mV);
		jcMList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

		Vector mn = new Vector();
		for (int i = 1; i <= 5; i++) {
			mn.add(new Integer(i));
		}

		final JComboBox jcNWList = new JComboBox(mn);
		jcNWList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));
		fillBarcodeLists();
		// Initial selections are set before any listener is attached, so they neither store
		// preferences again nor start a render.
		jcSizeList.setSelectedItem(new Integer(size));
		jcHList.setSelectedItem(new Integer(height));
		jcMList.setSelectedItem(new Integer(margin));
		jcNWList.setSelectedItem(new Integer(narrowestBarWidth));

		ufConcatenateButton.setSelected(concatenate);
		ufTextButton.setSelected(hidetext);

		ufConcatenateButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Each control writes its new value to the field and to preferences at once, then
				// rebuilds the report in the background.
				concatenate = ufConcatenateButton.isSelected();
				AppPreference.getPreferences().putBoolean("BARCODE_CONCATENATE", concatenate);
				makeTextWorker();
			}
		});

		ufTextButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				hidetext = ufTextButton.isSelected();
				AppPreference.getPreferences().putBoolean("BARCODE_HIDETEXT", hidetext);
				makeTextWorker();
			}
		});

		jcSizeList.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				Integer i = (Integer) jcSizeList.getSelectedItem();
				try {
					size = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_SIZE", size);
					makeTextWorker();
				} catch (Exception ee) {
				}
			}
		});

		jcHList.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				Integer i = (Integer) jcHList.getSelectedItem();
				try {
					height = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_HEIGHT", height);
					makeTextWorker();
				} catch (Exception ee) {
				}
			}
		});

		jcMList.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				Integer i = (Integer) jcMList.getSelectedItem();
				try {
					margin = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_MARGIN", margin);
					makeTextWorker();
				} catch (Exception ee) {
				}
			}
		});

		jcNWList.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				Integer i = (Integer) jcNWList.getSelectedItem();
				try {
					narrowestBarWidth = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);
					makeTextWorker();
				} catch (Exception ee) {
				}
			}
		});

		jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
		jToolBar1.add(LResAction.getJButtonToolBar(ACT_PDF_REPORT));
		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_CONCATENATE_LABEL") + ":"));
		jToolBar1.add(ufConcatenateButton);
		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_SIZE_LABEL") + ":"));
		jToolBar1.add(jcSizeList);

		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_HIDETEXT_LABEL") + ":"));
		jToolBar1.add(ufTextButton);

		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_HEIGHT_LABEL") + ":"));
		jToolBar1.add(jcHList);
		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_MARGIN_LABEL") + ":"));
		jToolBar1.add(jcMList);
		jToolBar1
				.add(new JLabel(menuSep + LRes.getString("BARCODE_NARROWESTBARWIDTH_LABEL") + ":"));
		jToolBar1.add(jcNWList);

		add(scroll, java.awt.BorderLayout.CENTER);

		// The first render runs synchronously, so getHtml is set by the time the constructor
		// returns.
		makeText();

	}

	/**
	 * Collects entries from three sources in a fixed order. Pre-print and post-print items that
	 * are BarCodeInfo objects are taken as they are, parameters are converted by addParam, and
	 * other item types are ignored.
	 */
	private void fillBarcodeLists() {
		Configuration conf = deviceManager.getConf();
		Iterator it = conf.prePrintConf.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof BarCodeInfo) {
				BarCodeInfo b = (BarCodeInfo)o;
				barcodeListPre.add(b);
			}else if (o instanceof Parameter){
				Parameter param = (Parameter) o;
				addParam(param,barcodeListPre);
			}
		}

		List pList = conf.getParameterList();
		List pList2 = conf.filterParameterList(pList);

		Iterator it1 = pList2.iterator();
		while (it1.hasNext()) {
			Object o = it1.next();
			Parameter param = (Parameter) o;
			// skip stand-alone parameters without a page, and disabled or default-valued ones
			if (!param.hasParent() && !param.hasChilds() && conf.rootPage.getPageForParameter(param) == null ||
					(!param.isEnableState() || !param.isActualValueNotDefault())) {
				continue;
			}
			// Because && binds tighter than ||, a disabled or default-valued parameter is skipped
			// whatever its page or parent.
			addParam(param,barcodeList);
		}
		
		Iterator it2 = conf.postPrintConf.iterator();
		while (it2.hasNext()) {
			Object o = it2.next();
			if (o instanceof BarCodeInfo) {
				BarCodeInfo b = (BarCodeInfo)o;
				barcodeListPost.add(b);
			}else if (o instanceof Parameter){
				Parameter param = (Parameter) o;
				addParam(param,barcodeListPost);
			}
		}

	}

	/**
	 * Turns one parameter into entries in listToAdd. A PackParameter yields its pre command, then
	 * one entry per enabled child labelled name: shown value, then its post command, but only when
	 * the pack itself is enabled and not at its default. Any other parameter yields a single name:
	 * value entry.
	 */
	private void addParam (Parameter param, List listToAdd) {

		if(parameterList.contains(param)){
			return;
		}

		parameterList.add(param);

		if (param instanceof PackParameter) {

			PackParameter packParam = (PackParameter) param;
			if(packParam.isActualValueNotDefaultAndEnable()){
				addParamBarCodeInfo(listToAdd,packParam.getNameLang(), packParam.getPreCmd());



				List list = packParam.getChildParameters();
				Iterator itp = list.iterator();
				while (itp.hasNext()) {
					Parameter sp = (Parameter) itp.next();
					if (sp.isEnableState()) {
						addParamBarCodeInfo(listToAdd, sp.getNameLang() + ": " + sp.getActualViewValue().getView(), sp.getCmdValue());
					}
				}	

				addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPostCmd());
			}
		} else{	
			addParamBarCodeInfo(listToAdd, param.getNameLang() + ": " + param.getActualViewValue().getView(), param.getCmdValue());
		}
	}

	/**
	 * Reruns makeText on a background thread behind a modal progress monitor, so toolbar handlers
	 * return at once; failures are shown to the user.
	 */
	private void makeTextWorker() {
		SwingWorker worker = new SwingWorker() {

			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent);
				try {
					makeText();
				} catch (Exception x) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(x);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Regenerates the report file and points the viewer at it. The file name depends only on the
	 * device id, so each render overwrites the previous one.
	 */
	private void makeText() throws Exception {
		VelocityHelper.clear(true);
		String text = getText();
		html = new File(VelocityHelper.getTempDir() + deviceManager.getDeviceId().getName() + ".html");
		getHtml().deleteOnExit();
		FileUtil.writeEntireFileUTF8(getHtml(), text);
		panel.setDocument(getHtml());
		// The base URL lets relative links in the generated HTML resolve against the temporary
		// directory.
		panel.getSharedContext().getUac().setBaseURL(getHtml().toURI().toURL().toExternalForm());
		panel.getSharedContext().setInteractive(false);
	}

	/**
	 * Returns the rendered HTML, or the text Error after showing the exception if the template
	 * cannot be loaded or merged.
	 */
	public String getText() {
		List listB = new ArrayList();
		// Without concatenation each entry becomes its own barcode.
		if (!concatenate) {
			listB.addAll(barcodeList);
		} else {
			// Hiding text joins every entry into one barcode and appends a comma to each value but
			// the last: for values X, Y, Z the parts added are "X,", "Y," and "Z". Copies are made
			// so the stored entries keep their values.
			if (hidetext){
				BarCodeInfo currentB = new BarCodeInfo();
				int size = barcodeList.size();
				int i = 0;
				Iterator it = barcodeList.iterator();
				while (it.hasNext()) {
					BarCodeInfo b = (BarCodeInfo)it.next();
					if (++i < size){
						BarCodeInfo c = new BarCodeInfo();
						c.setName(b.getName());
						c.setValue(b.getValue() + ",");
						b = c;
					}
					currentB.addBarCodeInfo(b);
				}
				listB.add(currentB);
			} else {
				// Otherwise entries are packed into barcodes of at most size units, as measured by
				// getSize, and an entry that does not fit is split at the free space.
				int currentSize = 0;
				BarCodeInfo currentB = new BarCodeInfo();
				Iterator it = barcodeList.iterator();
				while (it.hasNext()) {
					BarCodeInfo b = (BarCodeInfo)it.next();
					int sizeFree = this.size - currentB.getSize();
					if (sizeFree >= b.getSize()) {
						currentB.addBarCodeInfo(b);
					} else if (sizeFree > 0) {
						String value = b.getValue();
						String value1 = value.substring(0,sizeFree);
						String value2 = value.substring(sizeFree);
						currentB.add(b.getName(),value1);
						listB.add(currentB);
						currentB = new BarCodeInfo();
						currentB.add("",value2);
						listB.add(currentB);
						currentB = new BarCodeInfo();
					}
					sizeFree = this.size - currentB.getSize();
					// A barcode filled exactly is closed here, so the next entry starts a new one.
					if (sizeFree == 0) {
						listB.add(currentB);
						currentB = new BarCodeInfo();
					}
				}
				// Flushes the last partly filled barcode.
				if (!currentB.isEmpty()) {
					listB.add(currentB);
				}
			}
		}

		VelocityContext context = VelocityHelper.getVelocityContext();

		context.put("deviceManager", deviceManager);
		context.put("LRes", new LRes());

		// size is passed as is, while height and margin are scaled by 5, so the default height 10
		// reaches the template as 50.
		context.put("size", new Integer(size));
		context.put("height", new Integer(height * 5));
		context.put("margin", new Integer(margin * 5));
		// The template receives the inverse of hidetext.
		context.put("viewtext", new Boolean(!hidetext));
		context.put("narrowestBarWidth", new Integer(narrowestBarWidth));
		String template = "resource/printconf.html";
		context.put("barcodeListPre", barcodeListPre);
		context.put("barcodeList", listB);
		context.put("barcodeListPost", barcodeListPost);
		context.put("applicationShortVersion", ARes.getShortVersion());
		Template velocityTemplate = null;
		try {
			velocityTemplate = Velocity.getTemplate(template);
			StringWriter sw = new StringWriter();
			velocityTemplate.merge(context, sw);
			String text = sw.toString();
			return (text);
		} catch (Exception x) {
			JException.showException(parent, x);
			return ("Error");
		}
	}

	/**
	 * Adds an entry only when value is not blank, so a parameter or pack command without a command
	 * produces nothing. The name is made printable and converted to entities; if either step
	 * throws, the name is kept as far as it was converted.
	 */
	private void addParamBarCodeInfo (List _barcodeList, String name, String value) {

		if(StringUtils.isNotBlank(value)){
			BarCodeInfo b = new BarCodeInfo();
			String valueEnc = name;
			try {
				valueEnc = CharsUtil.get(false).getPrintableString(valueEnc);
				valueEnc = EntitiesUtil.insertEntities(valueEnc);
			} catch (Exception e) {
			}

			b.setName(valueEnc);

			// Only the value gets the prefix; the name shown as text is left unchanged.
			if (deviceManager.isMuseo()) {
				value = '\u0082' + value; // CHAR per museo di inizio printbarcode
			}

			b.setValue(value);

			_barcodeList.add(b);
		}

	}

	/**
	 * Null until makeText has run once; the constructor runs it, so the file is set after
	 * construction.
	 */
	public File getHtml() {
		return html;
	}

	/**
	 * Builds only the toolbar and the BorderLayout; the constructor adds the report viewer to the
	 * centre.
	 */
	private void initComponents() {// GEN-BEGIN:initComponents
		jToolBar1 = new JToolBar();

		setLayout(new java.awt.BorderLayout());

		jToolBar1.setFloatable(false);
		add(jToolBar1, java.awt.BorderLayout.NORTH);

	}// GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JToolBar jToolBar1;
	// End of variables declaration//GEN-END:variables

}
