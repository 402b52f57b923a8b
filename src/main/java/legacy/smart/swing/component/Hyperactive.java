/*
 * Handles the links clicked in a JEditorPane showing HTML, once registered as the pane's hyperlink
 * listener. Frame links go to the pane's HTMLDocument, which loads them in their frame. A link
 * without a URL is ignored.
 */
package legacy.smart.swing.component;

import java.awt.Desktop;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Follows the links clicked in an HTML pane: local documents (file and jar links, e.g. the licence
 * texts) open in the pane itself, other links in the desktop browser when there is one.
 */
public class Hyperactive implements HyperlinkListener {

	static Logger log = LogManager.getLogger(Hyperactive.class.getName());

	private final JEditorPane pane;

	public Hyperactive(JEditorPane pane) {
		this.pane = pane;
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks count; entering or leaving a link does nothing.
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return;
		}
		if (e instanceof HTMLFrameHyperlinkEvent) {
			((HTMLDocument) pane.getDocument()).processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) e);
			return;
		}
		URL url = e.getURL();
		if (url == null) {
			return;
		}
		try {
			// Remote links also fall back to the pane when the desktop cannot browse. Any failure,
			// including a URL that toURI cannot convert, is only logged.
			boolean local = "file".equals(url.getProtocol()) || "jar".equals(url.getProtocol());
			if (!local && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(url.toURI());
			} else {
				pane.setPage(url);
			}
		} catch (Exception ex) {
			log.error("cannot open " + url, ex);
		}
	}
}
