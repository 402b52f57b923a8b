/*
 * Shows a preview of a device's configuration barcodes as an XHTML page built from a Velocity
 * template, with toolbar controls whose settings are saved to preferences and trigger a rebuild.
 * Each rebuild collects barcode entries from the pre-print list, the filtered parameters, the Ule
 * commands and the post-print list. It then prefixes each value for the device, optionally merging
 * several into one barcode, and merges everything into the template. The result is written to a
 * temporary HTML file that the panel displays. The print and PDF actions render that same file, so
 * they rely on makeText having run first.
 */
package legacy.smart.swing.report;

import com.belnozo.controller.system.ChromiumEngine;
import com.lowagie.tools.Executable;

import java.awt.BorderLayout;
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

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.parametertype.ParameterUle;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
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

public class JBarcodeReportConfigMuseo extends JBarcodeReport {

	XHTMLPanel panel;
	FSScrollPane scroll;
	private File html;
	Component parent;
	/**
	 * These start as defaults and are overwritten from preferences in the constructor; barcode2D
	 * is fixed at construction.
	 */
	boolean concatenate = false;
	boolean hidetext = false;
	boolean barcode2D = false;

	/**
	 * makeForMuseo puts the selected prefix in front of every barcode value; the instance copy is
	 * chosen once, in the constructor.
	 */
	public static String PROG_CTLR_LINEAR = "\u0082";
	public static String PROG_CTLR_2D = "~rp";
	private String PROG_CTLR = PROG_CTLR_LINEAR;

	/**
	 * height and margin are multiplied by 5 before reaching the template; sizeIntList only caps
	 * the width of the three combo boxes.
	 */
	int height = 12;
	int margin = 20;
	int narrowestBarWidth = 2;
	int sizeIntList = 40;

	String menuSep = "  ";

	/**
	 * fillBarcodeLists recreates all five lists on every getText call; parameterList records
	 * parameters already added so none appears in two lists.
	 */
	List<BarCodeInfo> barcodeListPre = new ArrayList<BarCodeInfo>();
	List<BarCodeInfo> barcodeList = new ArrayList<BarCodeInfo>();
	List<BarCodeInfo> barcodeListUle = new ArrayList<BarCodeInfo>();
	List<BarCodeInfo> barcodeListPost = new ArrayList<BarCodeInfo>();
	List parameterList = new ArrayList();

	private DeviceManager deviceManager;

	public JBarcodeReportConfigMuseo(Component _parent,
			DeviceManager deviceManager) throws Exception {
	}

	public JBarcodeReportConfigMuseo(Component _parent,
			DeviceManager deviceManager, boolean _barcode2D) throws Exception {

		this.deviceManager = deviceManager;

		parent = _parent;
		barcode2D = _barcode2D;

		// The 2D prefix is chosen here, and later the bar-width control is left off the toolbar
		// for 2D codes.
		if (barcode2D) {
			PROG_CTLR = PROG_CTLR_2D;
		}

		// initComponents must run first because it creates jToolBar1, which is filled further
		// down.
		initComponents();

		concatenate = AppPreference.getPreferences().getBoolean(
				"BARCODE_CONCATENATE", concatenate);
		hidetext = AppPreference.getPreferences().getBoolean("BARCODE_HIDETEXT",
				hidetext);

		height = AppPreference.getPreferences()
				.getInt("BARCODE_HEIGHT", height);
		margin = AppPreference.getPreferences().getInt("BARCODE_MARGIN", margin);
		narrowestBarWidth = AppPreference.getPreferences().getInt(
				"BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);

		panel = new XHTMLPanel();
		scroll = new FSScrollPane(panel);

		JToggleButton ufConcatenateButton = new JToggleButton(JUtil
				.getIcon(LRes.getString("BARCODE_CONCATENATE_IMAGE")));
		JToggleButton ufTextButton = new JToggleButton(JUtil.getIcon(LRes
				.getString("BARCODE_HIDETEXT_IMAGE")));

		ufConcatenateButton.setToolTipText(LRes
				.getString("BARCODE_CONCATENATE_TOOLTIP"));
		ufTextButton
				.setToolTipText(LRes.getString("BARCODE_HIDETEXT_TOOLTIP"));

		// The height combo offers 1 to 100, the margin combo 1 to 200 and the bar-width combo 1 to
		// 5.
		Vector hV = new Vector();
		for (int i = 1; i <= 100; i++)
			hV.add(new Integer(i));
		JComboBox jcHList = new JComboBox(hV);
		jcHList.setToolTipText(LRes.getString("BARCODE_HEIGHT_TOOPTIP"));
		jcHList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

		Vector mV = new Vector();
		for (int i = 1; i <= 200; i++)
			mV.add(new Integer(i));
		JComboBox jcMList = new JComboBox(mV);
		jcMList.setToolTipText(LRes.getString("BARCODE_MARGIN_TOOLTIP"));
		jcMList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

		Vector mn = new Vector();
		for (int i = 1; i <= 5; i++)
			mn.add(new Integer(i));
		JComboBox jcNWList = new JComboBox(mn);
		jcNWList.setToolTipText(LRes
				.getString("BARCODE_NARROWESTBARWIDTH_TOOLTIP"));
		jcNWList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

		// Selections are set before any listener is attached, so restoring saved values does not
		// trigger a rebuild.
		jcHList.setSelectedItem(new Integer(height));
		jcMList.setSelectedItem(new Integer(margin));
		jcNWList.setSelectedItem(new Integer(narrowestBarWidth));
		ufConcatenateButton.setSelected(concatenate);
		ufTextButton.setSelected(hidetext);

		// Every toolbar listener follows the same pattern: copy the control's value into the
		// field, store it under its preference key, then rebuild the preview synchronously through
		// makeTextWorker.
		ufConcatenateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {

				concatenate = ufConcatenateButton.isSelected();
				AppPreference.getPreferences().putBoolean("BARCODE_CONCATENATE",
						concatenate);
				makeTextWorker();
			}
		});

		ufTextButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {

				hidetext = ufTextButton.isSelected();
				AppPreference.getPreferences().putBoolean("BARCODE_HIDETEXT",
						hidetext);
				makeTextWorker();
			}
		});

		jcHList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {

				// The combo items are Integers, so the selected item is unboxed directly into the
				// field.
				Integer i = (Integer) jcHList.getSelectedItem();
				try {
					height = i.intValue();

					AppPreference.getPreferences().putInt("BARCODE_HEIGHT",
							height);

					makeTextWorker();
				} catch (Exception ex) {
				}
			}
		});

		jcMList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {

				Integer i = (Integer) jcMList.getSelectedItem();
				try {
					margin = i.intValue();

					AppPreference.getPreferences()
							.putInt("BARCODE_MARGIN", margin);

					makeTextWorker();
				} catch (Exception ex) {
				}
			}
		});

		jcNWList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {

				Integer i = (Integer) jcNWList.getSelectedItem();
				try {
					narrowestBarWidth = i.intValue();

					AppPreference.getPreferences().putInt(
							"BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);

					makeTextWorker();
				} catch (Exception ex) {
				}
			}
		});

		// Controls appear left to right in the order added; the bar-width label and combo are
		// added only for linear codes.
		jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
		jToolBar1.add(LResAction.getJButtonToolBar(ACT_PDF_REPORT));
		jToolBar1.add(new JLabel(menuSep
				+ LRes.getString("BARCODE_CONCATENATE_LABEL") + ":"));
		jToolBar1.add(ufConcatenateButton);
		jToolBar1.add(new JLabel(menuSep
				+ LRes.getString("BARCODE_HIDETEXT_LABEL") + ":"));
		jToolBar1.add(ufTextButton);
		jToolBar1.add(new JLabel(menuSep
				+ LRes.getString("BARCODE_HEIGHT_LABEL2D") + ":"));
		jToolBar1.add(jcHList);
		jToolBar1.add(new JLabel(menuSep
				+ LRes.getString("BARCODE_MARGIN_LABEL") + ":"));
		jToolBar1.add(jcMList);
		if (!barcode2D) {
			jToolBar1.add(new JLabel(menuSep
					+ LRes.getString("BARCODE_NARROWESTBARWIDTH_LABEL") + ":"));
			jToolBar1.add(jcNWList);
		}
		// The first build calls makeText directly, so a failure here propagates out of the
		// constructor instead of being shown in a dialog.
		add(scroll, BorderLayout.CENTER);
		makeText();
	}

	private void fillBarcodeLists() {

		// Fresh lists are created because getText appends the Ule list into barcodeList, and
		// earlier results must not carry over.
		barcodeListPre = new ArrayList<BarCodeInfo>();
		barcodeList = new ArrayList<BarCodeInfo>();
		barcodeListUle = new ArrayList<BarCodeInfo>();
		barcodeListPost = new ArrayList<BarCodeInfo>();

		parameterList = new ArrayList();

		Configuration conf = deviceManager.getConf();

		// Pre-print entries can be ready-made BarCodeInfo objects or Parameters; entries of any
		// other type are ignored, and developer-only ones are kept only in developer mode.
		for (Iterator itPre = conf.prePrintConf.iterator(); itPre.hasNext();) {

			Object o = itPre.next();

			if (o instanceof BarCodeInfo) {

				BarCodeInfo b = (BarCodeInfo) o;

				if (ChromiumEngine.getInstance().IsDeveloperMode()
						|| !b.isDeveloper())
					barcodeListPre.add(b);
			} else if (o instanceof Parameter) {

				Parameter param = (Parameter) o;

				if (ChromiumEngine.getInstance().IsDeveloperMode()
						|| !param.isDeveloper())
					addParam(param, barcodeListPre);
			}
		}

		List pList = conf.getParameterList();

		List pList2 = conf.filterParameterList(pList);

		// A filtered parameter gets a barcode only if it is sent to the device, belongs to a
		// hierarchy or has a page, is enabled, and differs from its default.
		for (Iterator itFiltered = pList2.iterator(); itFiltered.hasNext();) {

			Object o = itFiltered.next();

			Parameter param = (Parameter) o;

			if (param.isSendToDevice()) {

				if (param.hasParent() || param.hasChilds()
						|| conf.rootPage.getPageForParameter(param) != null) {

					if (param.isEnableState() && param.isActualValueNotDefault()) {

						addParam(param, barcodeList);
					}
				}
			}
		}

		// Ule commands are used only for this device type and only when there are at least two; a
		// single command produces no barcode.
		if (deviceManager.isMuseo()) {

			List cmdList = UleParameter.getUleCmdList(deviceManager.getUle());

			if (cmdList.size() > 1) {

				int i = 1;

				for (Iterator itUle = cmdList.iterator(); itUle.hasNext();) {
					String uleCmd = (String) itUle.next();

					ParameterUle p = new ParameterUle();
					p.setActualValue(uleCmd);
					// Each command gets a running number appended to its name, for example the
					// base name plus " 1", then " 2".
					p.setName(p.getName() + " " + i++);

					System.out.println("p.getName(): " + p.getName());

					addParam(p, barcodeListUle);
				}
			}
		}

		// Post-print entries follow the same filtering as the pre-print entries.
		for (Iterator itPost = conf.postPrintConf.iterator(); itPost.hasNext();) {

			Object o = itPost.next();

			if (o instanceof BarCodeInfo) {

				BarCodeInfo b = (BarCodeInfo) o;

				if (ChromiumEngine.getInstance().IsDeveloperMode()
						|| !b.isDeveloper())
					barcodeListPost.add(b);
			} else if (o instanceof Parameter) {

				Parameter param = (Parameter) o;

				if (ChromiumEngine.getInstance().IsDeveloperMode()
						|| !param.isDeveloper())
					addParam(param, barcodeListPost);
			}
		}
	}

	/**
	 * A parameter seen before is skipped; a pack is marked as seen even when it then adds nothing.
	 */
	private void addParam(Parameter param, List listToAdd) {
		if (parameterList.contains(param))
			return;

		parameterList.add(param);

		if (param instanceof PackParameter) {

			PackParameter packParam = (PackParameter) param;

			if (!param.isSendToDevice())
				return;

			// An enabled pack whose value is not its default yields a pre command, one entry per
			// enabled child that is sent to the device, then a post command.
			if (packParam.isActualValueNotDefaultAndEnable()) {

				addParamBarCodeInfo(listToAdd, packParam.getNameLang(),
						packParam.getPreCmd(), packParam.getName());

				List list = packParam.getChildParameters();

				for (Iterator itp = list.iterator(); itp.hasNext();) {
					Parameter sp = (Parameter) itp.next();

					if (!sp.isSendToDevice())
						continue;
					if (sp.isEnableState()) {
						addParamBarCodeInfo(listToAdd, sp.getNameLang() + ": "
								+ sp.getActualViewValue().getView(),
								sp.getCmdValue(), sp.getName());
					}
				}

				addParamBarCodeInfo(listToAdd, packParam.getNameLang(),
						packParam.getPostCmd(), packParam.getName());
			}
		} else if (!(param instanceof ParameterUle)) {

			// Ordinary parameters are labelled "name: shown value"; Ule parameters, handled below,
			// carry only their name.
			addParamBarCodeInfo(listToAdd, param.getNameLang() + ": "
					+ param.getActualViewValue().getView(), param.getCmdValue(),
					param.getName());
		} else {

			addParamBarCodeInfo(listToAdd, param.getNameLang(),
					param.getCmdValue(), param.getName());
		}
	}

	/**
	 * A modal progress monitor is shown while makeText runs on the calling thread; on failure it
	 * is stopped in both the catch and the finally block before the error is shown.
	 */
	private void makeTextWorker() {

		JmProgressMonitor monitor = ProgressUtil
				.createModalProgressMonitor(parent);
		try {
			makeText();
		} catch (Exception x) {
			ProgressUtil.stopMonitor(monitor);
			JException.showException(x);
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
	}

	private void makeText() throws Exception {

		// The shared helper is cleared and told whether codes are 2D before getText builds the
		// Velocity context from it.
		VelocityHelper.clear(true);
		VelocityHelper.is2d = barcode2D;

		String text = getText();
		// The file is named after the device id in the helper's temporary directory, so each
		// rebuild overwrites the same file.
		html = new File(VelocityHelper.getTempDir() + "/"
				+ deviceManager.getDeviceId().getName() + ".html");

		getHtml().deleteOnExit();

		FileUtil.writeEntireFileUTF8(getHtml(), text);

		panel.setDocument(getHtml());

		// The base URL is set to the file's own location so that relative resources in the page
		// resolve against the temporary directory.
		panel.getSharedContext().getUac()
				.setBaseURL(getHtml().toURI().toURL().toExternalForm());
		panel.getSharedContext().setInteractive(false);
	}

	public String getText() {

		fillBarcodeLists();

		// A configured value of zero or less means no limit, so split then puts all parameter
		// barcodes into a single chunk.
		int maxItemConcatenate = ARes.getInt("concatenateMatrixLabelMax", 0);

		if (maxItemConcatenate <= 0) {

			maxItemConcatenate = Integer.MAX_VALUE;
		}

		VelocityContext context = VelocityHelper.getVelocityContext();
		Template velocityTemplate = null;
		String template;
		String text;

		context.put("deviceManager", deviceManager);
		context.put("LRes", new LRes());
		context.put("size", new Integer(Integer.MAX_VALUE)); // forced to max
		// For example, a stored height of 12 reaches the template as 60 and a margin of 20 as 100.
		context.put("height", new Integer(height * 5));
		context.put("margin", new Integer(margin * 5));
		context.put("viewtext", new Boolean(!hidetext));

		context.put("LABEL_RESOLUTION",
				LRes.getString("BARCODE_HEIGHT_LABEL2D"));
		context.put("narrowestBarWidth", new Integer(narrowestBarWidth));

		context.put("applicationShortVersion", ARes.getShortVersion());

		template = "resource/printconfMuseo.html";

		List preMuseo = new ArrayList();
		List museo = new ArrayList();
		List postMuseo = new ArrayList();

		// Without concatenation, every entry becomes its own barcode; Ule entries are appended
		// after the ordinary parameters and treated as parameters.
		if (!concatenate) {

			for (Iterator itPre = barcodeListPre.iterator(); itPre.hasNext();) {

				BarCodeInfo b = (BarCodeInfo) itPre.next();

				preMuseo.add(makeForMuseo(b, false));
			}

			barcodeList.addAll(barcodeListUle);

			for (Iterator itList = barcodeList.iterator(); itList.hasNext();) {

				BarCodeInfo b = (BarCodeInfo) itList.next();

				museo.add(makeForMuseo(b, true));
			}

			for (Iterator itPost = barcodeListPost.iterator(); itPost.hasNext();) {

				BarCodeInfo b = (BarCodeInfo) itPost.next();

				postMuseo.add(makeForMuseo(b, false));
			}

		} else {

			BarCodeInfo enterConfig = null;
			BarCodeInfo exitConfig = null;

			for (Iterator itPre = barcodeListPre.iterator(); itPre.hasNext();) {

				BarCodeInfo b = (BarCodeInfo) itPre.next();

				if (b.getNameOriginal().equals("ENTER_CONFIG")) {
					enterConfig = b;
				}
			}

			for (Iterator itPost = barcodeListPost.iterator(); itPost.hasNext();) {

				BarCodeInfo b = (BarCodeInfo) itPost.next();

				if (b.getNameOriginal().equals("EXIT_CONFIG")) {
					exitConfig = b;
				}
			}

			// Even in concatenate mode, pre-print and post-print entries remain separate barcodes.
			for (BarCodeInfo b : barcodeListPre) {

				BarCodeInfo bOne = makeForMuseo(b, false);
				preMuseo.add(bOne);
			}

			for (BarCodeInfo b : barcodeListPost) {

				BarCodeInfo bOne = makeForMuseo(b, false);
				postMuseo.add(bOne);
			}
			
			if (enterConfig != null) {
				BarCodeInfo clone = enterConfig.clone();
				String value = StringUtils.replace(clone.getValue(), "\\n",
						"");
				clone.setValue(value);			
				enterConfig = clone;							
			}
			
			if (exitConfig != null) {
				BarCodeInfo clone = exitConfig.clone();
				String value = StringUtils.replace(clone.getValue(), "\\n",
						"");
				clone.setValue(value);			
				exitConfig = clone;							
			}

			// Ordinary parameters and Ule commands are split separately, so a merged barcode never
			// mixes the two.
			if (!barcodeList.isEmpty() || !barcodeListUle.isEmpty()) {

				if (barcodeListUle.isEmpty()) {

					split(barcodeList, museo, maxItemConcatenate, null, null);		
					
				} else {

					split(barcodeList, museo, maxItemConcatenate, null, null);

					int concatenateMuseoUle = 1;

					// The chunk size for Ule commands is based on the second command's size when
					// there is one, otherwise on the first.
					int sizeUleRow = barcodeListUle.get(0).getSize();

					if (barcodeListUle.size() > 1) {

						sizeUleRow = barcodeListUle.get(1).getSize();
					}

					System.out.println("concatenateMatrixLabelUleByteMax: "
							+ deviceManager.getConf().concatenateMatrixLabelUleByteMax);

					System.out.println("size ule row: " + sizeUleRow);

					// If the configured byte limit exceeds the first command's size, the chunk
					// size is limit divided by row size, with a floor of 1. For example, 1000 /
					// 300 gives 3 commands per barcode; otherwise each command stays alone.
					if (deviceManager.getConf().concatenateMatrixLabelUleByteMax > barcodeListUle.get(0).getSize()) {

						concatenateMuseoUle = Math.max(1, deviceManager
								.getConf().concatenateMatrixLabelUleByteMax
								/ sizeUleRow);
					}

					System.out.println("concatenateMuseoUle: "
							+ concatenateMuseoUle);

					split(barcodeListUle, museo, concatenateMuseoUle, null, null);
				}
			}
		}

		context.put("barcodeListPre", preMuseo);
		context.put("barcodeList", museo);
		context.put("barcodeListPost", postMuseo);
		
		try {

			// If the merge fails, the error is shown and the string "Error" is returned, which
			// makeText then writes out as the page.
			velocityTemplate = Velocity.getTemplate(template);
			StringWriter sw = new StringWriter();
			velocityTemplate.merge(context, sw);
			text = sw.toString();
			return text;
		} catch (Exception x) {

			JException.showException(parent, x);
			return "Error";
		}
	}

	/**
	 * Cuts barList into consecutive chunks of max items, keeping a final shorter chunk. For
	 * example, 5 items with max 2 give chunks of 2, 2 and 1; an empty list gives no chunks.
	 */
	private void split(List<BarCodeInfo> barList, List toList, int max,
			BarCodeInfo enterConfig, BarCodeInfo exitConfig) {

		List<List<BarCodeInfo>> listN = new ArrayList<List<BarCodeInfo>>();
		List<BarCodeInfo> tempList = new ArrayList<BarCodeInfo>();

		for (BarCodeInfo bci : barList) {
			tempList.add(bci);
			if (tempList.size() == max) {
				listN.add(tempList);
				tempList = new ArrayList<BarCodeInfo>();
			}
		}

		if (!tempList.isEmpty()) {

			listN.add(tempList);
		}
		
		// An enter or exit entry goes at the start of the first chunk or the end of the last one,
		// creating an empty chunk first if there were no items.
		if (enterConfig != null) {
			if (listN.isEmpty()) {
				listN.add(tempList);
			}
			listN.get(0).add(0, enterConfig);
		}
		
		if (exitConfig != null) {
			if (listN.isEmpty()) {
				listN.add(tempList);
			}
			listN.get(listN.size() - 1).add(exitConfig);
		}

		// Each chunk is copied before concatenation so that inserting into it never changes
		// listN's lists.
		for (List<BarCodeInfo> list : listN) {
			toList.add(concatenate(new ArrayList<BarCodeInfo>(list), null, null));
		}
	}

	/**
	 * Merges the entries into one barcode: each value is given "$C" unless it already starts with
	 * "$", its leading "$" is removed, and the values are joined with commas after a single "$".
	 */
	private BarCodeInfo concatenate(List barList, BarCodeInfo enterConfig, BarCodeInfo exitConfig) {

		if (enterConfig != null){
			barList.add(0, enterConfig);
		}

		if (exitConfig != null){
			barList.add(exitConfig);
		}

		BarCodeInfo bOne = new BarCodeInfo();
		bOne.setValue("$");
		String sep = "";
		for (Iterator itList = barList.iterator(); itList.hasNext();) {

			BarCodeInfo b = (BarCodeInfo) itList.next();

			BarCodeInfo clone = b.clone();

			// For example, values "A1" and "$X" become "CA1" and "X", giving "$CA1,X".
			if (!clone.getValue().startsWith("$"))
				clone.setValue("$C" + clone.getValue());

			if (clone.getValue().startsWith("$"))
				clone.setValue(clone.getValue().substring(1));

			// Names are joined with commas in the same order, so the label lists every merged
			// entry.
			bOne.setName(bOne.getName() + sep + clone.getName());
			bOne.setValue(bOne.getValue() + sep + clone.getValue());

			sep = ",";
		}

		// Because the merged value already starts with "$", makeForMuseo adds only the prefix and
		// a trailing carriage return.
		bOne = makeForMuseo(bOne, true);

		System.out.println("bOne getName: " + bOne.getName());

		return bOne;
	}

	/**
	 * Works on a clone so that entries in the shared lists are never changed. Parameter values are
	 * given "$C" if missing, the device prefix in front, and a carriage return at the end. Other
	 * values have each literal backslash-n pair turned into a carriage return and get only the
	 * prefix.
	 */
	private BarCodeInfo makeForMuseo(BarCodeInfo b, boolean isParameter) {

		BarCodeInfo clone = b.clone();

		if (isParameter) {

			if (!clone.getValue().startsWith("$"))
				clone.setValue("$C" + clone.getValue());

			clone.setValue(PROG_CTLR + clone.getValue() + '\r');
		} else {
			
			String value = StringUtils.replace(clone.getValue(), "\\n",
					"\r");
			clone.setValue(PROG_CTLR + value);
		}

		return clone;
	}

	private void addParamBarCodeInfo(List _barcodeList, String name,
			String value, String nameOriginal) {

		String valueEnc = name;

		// Entries with a null, empty or whitespace-only value are dropped, so a pack with no pre
		// or post command adds only its children.
		if (StringUtils.isNotBlank(value)) {

			BarCodeInfo b = new BarCodeInfo();

			// The display name is made printable and then entity-encoded for the HTML page; if
			// either step throws, the name is kept as converted so far.
			try {
				valueEnc = CharsUtil.get(true).getPrintableString(valueEnc);
				valueEnc = EntitiesUtil.insertEntities(valueEnc);
			} catch (Exception e) {
			}

			b.setName(valueEnc);
			b.setValue(value);
			// The unconverted name is kept separately so code can match entries by their plain
			// name, such as "ENTER_CONFIG".
			b.setNameOriginal(nameOriginal);

			_barcodeList.add(b);
		}
	}

	/**
	 * Returns null until makeText has run once.
	 */
	@Override
	public File getHtml() {
		return html;
	}

	private javax.swing.JToolBar jToolBar1;

	/**
	 * Only the toolbar is created here, pinned to the top; the scroll pane is added to the centre
	 * later by the constructor.
	 */
	private void initComponents() {

		jToolBar1 = new javax.swing.JToolBar();

		setLayout(new java.awt.BorderLayout());

		jToolBar1.setFloatable(false);
		add(jToolBar1, java.awt.BorderLayout.NORTH);
	}

	private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT") {
		public void actionPerformed(ActionEvent e) {
			try {
				// The PDF is written next to the HTML file under its name plus ".pdf", marked for
				// deletion at exit, then sent to the printer.
				File pdf = new File(getHtml() + ".pdf");
				pdf.deleteOnExit();
				PDFRenderer.renderToPDF(getHtml().toURI().toURL()
						.toExternalForm(), pdf.toString());

				Executable.printDocument(pdf);
			} catch (Exception ex) {
				JException.showException(parent, ex);
			}
		}
	};

	private LResAction ACT_PDF_REPORT = new LResAction("ACT_PDF_REPORT") {
		public void actionPerformed(ActionEvent e) {
			try {
				// The user picks a save location; cancelling returns null and nothing is rendered,
				// otherwise the PDF is written and then opened.
				File pdf = JUtil.getFileSave("pdf", null);
				if (pdf != null) {
					PDFRenderer.renderToPDF(getHtml().toURI().toURL()
							.toExternalForm(), pdf.toString());

					Executable.openDocument(pdf);
				}
			} catch (Exception ex) {
				JException.showException(parent, ex);
			}
		}
	};

}
