/*
 * Swing terminal that sends the text typed in a field over a Connection and shows the traffic in a
 * styled text pane, sent data in blue and received data in black. Log events from the connection
 * reach logListener, which posts each append to the event thread. With the Log box unchecked, only
 * event type 2 is shown, and send prints the reply itself so replies still appear. Changing
 * connection moves logListener from the old connection to the new one. Subclasses override
 * removeLog and setLog to take the connection from somewhere else.
 */
package legacy.smart.swing.component.terminal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.RxTxLogEventListenerInterface;
import legacy.smart.swing.component.JDeviceCommon;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

/**
 * Classe base dei pannelli terminale
 */
@SuppressWarnings("java:S3011")
public class JPanelTerminalAbstract extends JPanel {

	protected JTextField jTextFieldSend;
	protected JTextPane textPane;

	protected Style styleTx;
	protected Style styleRx;
	protected StyledDocument doc;

	/**
	 * Mirrors the Log check box. When true, log events of types 0 and 1 are printed and send does
	 * not print the reply itself.
	 */
	protected boolean log = false;
	//if true ricodifica il log in HexText
	protected boolean printable = false;
	protected Connection connection;

	protected JButton jButtonSend = new JButton();

	/**
	 * Passed to CharsUtil.get when text is re-encoded in printable mode.
	 */
	private boolean museo;

	/**
	 * Costruttore
	 */
	public JPanelTerminalAbstract(boolean museo) {

		this.museo = museo;
		this.setLayout(new BorderLayout());

		setLayout(new BorderLayout());

		// Two named styles are kept on the pane: TX in blue for sent data and RX in black for
		// received data and replies. addLogString applies one of them to each append.
		textPane = new JTextPane();
		doc = textPane.getStyledDocument();
		styleTx = textPane.addStyle("TX", null);
		StyleConstants.setForeground(styleTx, Color.blue);
		styleRx = textPane.addStyle("RX", null);
		StyleConstants.setForeground(styleRx, Color.black);

		// getSendPanel creates jTextFieldSend, which setConnection and send read later, so it has
		// to run here in the constructor.
		JPanel jpanel = getSendPanel();

		add(new JScrollPane(textPane), BorderLayout.CENTER);
		add(getOptionPanel(), BorderLayout.SOUTH);
		add(jpanel, BorderLayout.NORTH);
	}//end Costruttore

	/**
	 * A null argument keeps the current connection and only recomputes the Send button. Otherwise
	 * the listener is removed from the old connection before the field changes and added to the
	 * new one. Send is enabled only with non-empty text and a connection, the same rule the field
	 * listeners apply on each edit.
	 */
	public void setConnection(Connection newConnection) {
		if (newConnection != null) {
			removeLog();
			this.connection = newConnection;
			setLog();
		}

		String text = jTextFieldSend.getText();
		if (text == null) {
			jButtonSend.setEnabled(false);
		} else if (text.length() == 0) {
			jButtonSend.setEnabled(false);
		} else {
			jButtonSend.setEnabled(connection != null);
		}

	}

	/**
	 * Aggiunge una stringa
	 */
	protected void addCodeString(String text) {
		addLogString(text, styleRx);
	}

	/**
	 * Aggiunge una stringa
	 */
	protected void addLogString(String text, Style style) {
		String s = text;
		if (printable) {
			// In printable mode the raw text is re-encoded through CharsUtil using the museo
			// setting, before the line-end handling below.
			s = CharsUtil.get(museo).replaceHexTextString(text);
		}

		// chomp drops one trailing line end (\r, \n or \r\n). So "abc" gets "\n" appended, "abc\r"
		// becomes "abc\r\n", and "abc\n" and "abc\r\n" stay as they are; every chunk therefore
		// ends in \n.
		String sChomp = StringUtils.chomp(s);
		if (s.equals(sChomp)) {
			//non aveva \n in fondo
			s = s + "\n";
		} else {
			//In fondo aveva \n una o piu volte (se lo strip da' lo stesso risultato ne ha usati
			//due o piu ... dovrebbe mettere uno solo
			sChomp = s.substring(sChomp.length());
			//Se non contiene \n li mette uno solo....
			if (sChomp.indexOf('\n') < 0) {
				s = s + "\n";
			}
		}

		try {
			// The text is appended at the current end and the caret is moved past it, so the pane
			// scrolls to the newest line.
			int l = doc.getLength();
			doc.insertString(l, s, style);
			textPane.setCaretPosition(l + s.length());
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rimuove il logListener dalla connection
	 */
	protected void removeLog() {
		if (connection != null) {
			connection.removeLogListener(logListener);
		}
	}//end removeLog

	/**
	 * Aggiunge il logListerner alla connection
	 */
	protected void setLog() {
		// suspendLog(false) is called on the connection right after the listener is attached.
		if (connection != null) {
			connection.addLogListener(logListener);
			connection.suspendLog(false);
		}
	}

	/**
	 * LogListener che stampa a video
	 */
	protected RxTxLogEventListenerInterface logListener = new RxTxLogEventListenerInterface() {
		// Each event carries raw bytes and a type. Types 0 and 1 are shown only while log is set,
		// in the RX and TX styles respectively. Type 2 is always shown in RX style, and any other
		// type is dropped. Appends go through invokeLater, so the document is changed only on the
		// event thread whichever thread calls log. The bytes are decoded with the platform default
		// charset.
		public void log(final byte[] b, final int eventType) {
			switch (eventType) {
				case 0:
					if (log) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								addLogString(new String(b), styleRx);
							}
						});
					}
					break;
				case 1:
					if (log) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								addLogString(new String(b), styleTx);
							}
						});
					}
					break;
				case 2:  //stampato sempre, anche con il log disattivato
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							addLogString(new String(b), styleRx);
						}
					});
					break;
			}
		}
	};

	/**
	 * Ritorna il pannello di invio
	 */
	private JPanel getSendPanel() {
		// Both the Send button and Enter in the field call send. The Send button's enabled state
		// is recomputed on property changes and on every document edit, with the same rule as
		// setConnection: empty text or no connection disables it.
		JPanel jPanel1 = new JPanel();
		jTextFieldSend = new JTextField();

		jPanel1.setLayout(new BorderLayout());

		jButtonSend.setText(LRes.getString("SEND_LABEL"));
		jButtonSend.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				send();
			}
		});
		jTextFieldSend.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				send();
			}
		});
		jTextFieldSend.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String text = jTextFieldSend.getText();
				if (text == null) {
					jButtonSend.setEnabled(false);
				} else if (text.length() == 0) {
					jButtonSend.setEnabled(false);
				} else {
					jButtonSend.setEnabled(connection != null);
				}

			}
		});
		jTextFieldSend.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				String text = jTextFieldSend.getText();
				if (text == null) {
					jButtonSend.setEnabled(false);
				} else if (text.length() == 0) {
					jButtonSend.setEnabled(false);
				} else {
					jButtonSend.setEnabled(connection != null);
				}

			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				String text = jTextFieldSend.getText();
				if (text == null) {
					jButtonSend.setEnabled(false);
				} else if (text.length() == 0) {
					jButtonSend.setEnabled(false);
				} else {
					jButtonSend.setEnabled(connection != null);
				}
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				String text = jTextFieldSend.getText();
				if (text == null) {
					jButtonSend.setEnabled(false);
				} else if (text.length() == 0) {
					jButtonSend.setEnabled(false);
				} else {
					jButtonSend.setEnabled(connection != null);
				}

			}
		});
		jPanel1.add(jButtonSend, BorderLayout.EAST);
		jPanel1.add(jTextFieldSend, BorderLayout.CENTER);

		return jPanel1;

	}


	/**
	 * Invio del messaggio
	 */
	protected String send() {
		// An empty field returns "" without sending anything. With a connection, sendReceive sends
		// the text and its reply is returned; when log is off, the reply is also printed here
		// because the listener hides types 0 and 1. The field is cleared only after a successful
		// exchange. On an exception the error is shown, the text stays in the field and null is
		// returned. Without a connection nothing is sent and null is returned.
		String rxText = null;
		String text = jTextFieldSend.getText();

		if (text == null || text.length() == 0) {
			text = "\r";
			return "";
		}

		try {

			if (connection != null) {
				rxText = connection.sendReceive(text);

				if (!log) {
					addLogString(rxText, styleRx);
				}
				jTextFieldSend.setText("");
			}

		} catch (Exception e) {
			JException.showException(e);
		}
		return (rxText);
	}//end send


	/**
	 * Ritorna la optionPanel
	 */
	protected JPanel getOptionPanel() {

		// The check boxes start from the current log and printable values and write them back on
		// each click. Clear empties the pane without touching the connection or the flags. The
		// save action exports the pane's full text through getText.
		JPanel jPanelToolBar = new JPanel();
		jPanelToolBar.setLayout(new FlowLayout(FlowLayout.LEFT));
		JButton clearTextButton = new JButton(LRes.getString("CLEAR_TEXT_LABEL"));
		clearTextButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				textPane.setText("");
			}
		});
		clearTextButton.setIcon(JUtil.getIcon("clear_text.gif"));

		final JCheckBox jcbLog = new JCheckBox(LRes.getString("LOG_LABEL"));
		jcbLog.setSelected(log);
		jcbLog.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				log = jcbLog.isSelected();
			}
		});

		final JCheckBox jcbPrint = new JCheckBox(LRes.getString("PRINT_LOG_LABEL"));
		jcbPrint.setSelected(printable);
		jcbPrint.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				printable = jcbPrint.isSelected();
			}
		});


		LResAction saveText = new JDeviceCommon.ACT_TERMINAL_SAVE() {
			@Override
			public String getText() {
				return textPane.getText();
			}
		};

		jPanelToolBar.add(new JButton(saveText));
		jPanelToolBar.add(clearTextButton);
		jPanelToolBar.add(new JLabel("  "));
		jPanelToolBar.add(jcbLog);
		jPanelToolBar.add(jcbPrint);

		return jPanelToolBar;
	}//end getOptionPanel


}
