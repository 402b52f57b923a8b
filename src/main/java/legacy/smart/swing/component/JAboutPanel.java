/*
 * Builds a read-only HTML "about" view. The constructor adds a toolbar and a scrolling HTML editor
 * pane, then fills a Velocity context with four groups of data: license text files found under
 * "lib", every system property as a "key: value" line, two logo image URLs, and the short
 * application version. It then merges the "resource/about.html" template into the pane. main shows
 * the panel in a frame, and it initialises Velocity before constructing the panel because the
 * constructor fetches the template from Velocity.
 */
package legacy.smart.swing.component;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.VelocityHelper;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class JAboutPanel extends JPanel {
	private JEditorPane jTextAreaPreview;
	private JToolBar jToolBar1;

	/**
	 * Creates new form JAboutPanel.
	 */
	@SuppressWarnings("unchecked")
	public JAboutPanel() {
		// This must run first, because it installs the BorderLayout that the CENTER add below
		// relies on.
		initComponents();

		jTextAreaPreview = new JEditorPane("text/html", "");
		jTextAreaPreview.setEditable(false);

		HTMLEditorKit kit = new HTMLEditorKit();
		jTextAreaPreview.setEditorKit(kit);
		jTextAreaPreview.addHyperlinkListener(new Hyperactive(jTextAreaPreview));
		add(new JScrollPane(jTextAreaPreview), BorderLayout.CENTER);

		VelocityContext context = VelocityHelper.getVelocityContext();
		// The relative path "lib" is resolved against the process working directory, so the
		// license list depends on where the application was started.
		List listLincense = getLicenses("lib");
		context.put("licenses", listLincense);
		List enviroment = new ArrayList();
		Enumeration e = System.getProperties().keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = System.getProperty(key);
			enviroment.add(key + ": " + value);
		}
		context.put("enviroment", enviroment);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// getResource returns null for a missing image, and the toExternalForm call would then
		// throw outside the try block, so both logos must be on the class path for the constructor
		// to finish.
		URL url = loader.getResource("resource/images/logo/Logo-Aladdin24.png");
		context.put("datalogiclogo", url.toExternalForm());
		url = loader.getResource("resource/images/logo/smart16.gif");
		context.put("smartlogo", url.toExternalForm());
		context.put("applicationShortVersion", ARes.getShortVersion());

		String template = "resource/about.html";
		Template velocityTemplate = null;
		// Template lookup or merge failures are only printed, which leaves the pane with its
		// initial empty text.
		try {
			velocityTemplate = Velocity.getTemplate(template);
			StringWriter sw = new StringWriter();
			velocityTemplate.merge(context, sw);
			jTextAreaPreview.setText(sw.toString());
			// Moving the caret to the start keeps the view scrolled to the top instead of the end
			// of the inserted text.
			jTextAreaPreview.setCaretPosition(0);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Collects the File objects whose extension is "txt" (any case), searching every subdirectory
	 * depth-first. A missing or unreadable directory makes listFiles return null, and the method
	 * then returns an empty list. For example, lib/a/LICENSE.TXT and lib/b.jar yield only
	 * lib/a/LICENSE.TXT.
	 */
	static List getLicenses(String dir) {
		File dirLib = new File(dir);
		File[] dirList = dirLib.listFiles();
		List jarList = new ArrayList();
		if (dirList == null) {
			return jarList;
		}

		for (int f = 0; f < dirList.length; f++) {
			if (dirList[f].isDirectory()) { // looks for something inside
				// Child paths are built by appending "/" and the entry name to the string path, so
				// the results keep the same relative form as the argument.
				jarList.addAll(getLicenses(dir + "/" + dirList[f].getName()));
			} else { // found lib here it is.

				if ("txt".equalsIgnoreCase(FileUtil.getExtension(dirList[f]))) {
					jarList.add(dirList[f]);
				}
			}
		}

		return jarList;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jToolBar1 = new JToolBar();

		setLayout(new BorderLayout());

		add(jToolBar1, BorderLayout.NORTH);

	}

	/**
	 * the main for testing porpose
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		try {
			// The look and feel is set before any component is created, so the panel and frame
			// pick it up.
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
			VelocityHelper.init();
			JPanel panel = new JAboutPanel();
			String title = ARes.getApplicationNameAndVersionAndBuilNamber();
			JFrame frame = new JFrame(title);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setIconImage(JUtil.getLogo16());
			frame.getContentPane().add(panel);
			frame.setSize(600, 500);
			JUtil.locateOnScreenCenter(frame);
			frame.setVisible(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
