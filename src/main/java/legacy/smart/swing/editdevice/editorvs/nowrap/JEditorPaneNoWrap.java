/*
 * Wraps a read-only JEditorPane set up with an HTML editor kit and a fresh document created by
 * that kit, exposed through getJEditorPane.
 */
package legacy.smart.swing.editdevice.editorvs.nowrap;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

public class JEditorPaneNoWrap {
	    JEditorPane jEditorPane = new JEditorPane();
	public JEditorPaneNoWrap(){
jEditorPane.setEditable(false) ;
HTMLEditorKit kit = new HTMLEditorKit();
jEditorPane.setEditorKit( kit );
kit.getStyleSheet();
Document doc = kit.createDefaultDocument();
jEditorPane.setDocument( doc );
	}
public JEditorPane getJEditorPane(){
	return jEditorPane;
}
}
