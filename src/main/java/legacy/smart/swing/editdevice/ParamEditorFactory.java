/*
 * Builds the Swing editor for one configuration parameter and ties its enabled state and border to
 * the parameter's property changes. getEditor picks an editor class from the parameter's numeric
 * type code and binds the parameter through EditorInterface. It then passes the result to
 * makeButtonSpecialValue, which wraps it with one button per special value when there are any.
 * setCommonAction keeps a component's enabled state in step with the parameter and, through
 * setBorder, outlines it green while the parameter reports a value to write.
 */
package legacy.smart.swing.editdevice;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.parametertype.ParameterADV;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.parametertype.SpecialValue;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.editdevice.editorvs.JEditorADV;
import legacy.smart.swing.editdevice.editorvs.JEditorADVMuseo;
import legacy.smart.swing.editdevice.editorvs.JEditorCharHex;
import legacy.smart.swing.editdevice.editorvs.JEditorCommand;
import legacy.smart.swing.editdevice.editorvs.JEditorDriverLicense;
import legacy.smart.swing.editdevice.editorvs.JEditorDriverLicenseMuseo;
import legacy.smart.swing.editdevice.editorvs.JEditorHexIntRange;
import legacy.smart.swing.editdevice.editorvs.JEditorIntEnum;
import legacy.smart.swing.editdevice.editorvs.JEditorIntRange;
import legacy.smart.swing.editdevice.editorvs.JEditorNihil;
import legacy.smart.swing.editdevice.editorvs.JEditorScanCode;
import legacy.smart.swing.editdevice.editorvs.JEditorStringETX;
import legacy.smart.swing.editdevice.editorvs.JEditorStringFilledHexRange;
import legacy.smart.swing.editdevice.editorvs.JEditorStringHexRange;
import legacy.smart.swing.editdevice.editorvs.JPanelEditorSpecialValue;
import legacy.smart.swing.rgb.RGBSettingDialog;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;

public class ParamEditorFactory
{
	/**
	 * Any type code not listed falls to JEditorNihil, so the editor is never null past the switch.
	 * Every chosen class must implement EditorInterface, or the cast after the switch throws
	 * ClassCastException.
	 */
	public static JComponent getEditor(final SimpleParameter param)
	{
		JComponent editor = null;

		switch (param.getParamType())
		{
			case 1:
				editor = new JEditorIntEnum();
				break;
			case 2:
				editor = new JEditorIntRange();
				break;
			case 3:
				editor = new JEditorStringHexRange();
				break;
			case 4:
				editor = new JEditorCharHex();
				break;
			case 5:
				editor = new JEditorCommand();
				break;
			case 6:
				// The two ADV editors take the parameter in their constructor, so the parameter's
				// runtime class must be ParameterADV for type 6 and ParameterADVMuseo for type 66.
				// The client property tags the component under key ADV, which any holder of the
				// component can read back with getClientProperty.
				editor = new JEditorADV( (ParameterADV) param );

				editor.putClientProperty( "ADV", "ADV" );
				break;
			case 7:
				editor = new JEditorScanCode();
				break;
			case 8:
				editor = new JEditorStringETX();
				break;
			case 9:
				editor = new JEditorStringFilledHexRange();
				break;
			case 10:
				editor = new JEditorHexIntRange();
				break;
			case 33:
				editor = new JEditorDriverLicense();
				break;
			case 34:
				editor = new JEditorDriverLicenseMuseo();
				break;
			case 66:
				editor = new JEditorADVMuseo( (ParameterADVMuseo) param );

				editor.putClientProperty( "ADV", "ADV" );
				// Museo editors carry both the ADV tag and their own ADVMUSEO tag.
				editor.putClientProperty( "ADVMUSEO", "ADVMUSEO" );
				break;
			default:
				editor = new JEditorNihil();
				break;
		}

		( (EditorInterface) editor).setParam(param);

		return makeButtonSpecialValue(param, editor);
	}

	/**
	 * Returns the editor unchanged when the parameter has no special values. Otherwise it returns
	 * a JPanelEditorSpecialValue holding the editor, followed by a vertical separator and a button
	 * for each special value, in list order. Example: two special values give editor, separator,
	 * button, separator, button.
	 */
	public static JComponent makeButtonSpecialValue(final SimpleParameter param,	JComponent editor)
	{
		List sivs = param.getSpecialValues();

		if ( sivs.isEmpty() )
		{
			return editor;
		}

		JPanel jPanel = new JPanelEditorSpecialValue(param);
		// A left-aligned flow with zero gaps keeps the editor and its buttons packed in one row;
		// the separators are the only spacing.
		jPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		jPanel.add(editor);

		for (Iterator it = sivs.iterator(); it.hasNext();)
		{
			final SpecialValue siv = (SpecialValue) it.next();
			final JButton jb = new JButton();
			// A click first writes the special value into the parameter as its actual value. Only
			// the special value named RGB_PATTERN_SETTING also opens a dialog. A
			// NumberFormatException is shown to the user; any other exception is not caught here.
			jb.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent evt)
				{
					try
					{
						String value = siv.getValue();
						String name = siv.getName();

						param.setActualValue(value);

						if ( name.equals("RGB_PATTERN_SETTING") )
						{
							// The dialog setup is handed to a SwingWorker. Its construct method
							// puts up a modal progress monitor, fetches the selected device
							// manager, and titles the RGB dialog with the special value's context
							// text. It also binds the dialog to that value's code.
							SwingWorker worker = new SwingWorker()
							{
								public Object construct()
								{
									JmProgressMonitor monitor = null;
									try
									{
										monitor = ProgressUtil.createModalProgressMonitor();
										DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
										RGBSettingDialog cd = RGBSettingDialog.get(true);
										cd.setTitle(siv.getContext());
										cd.setDeviceManager(deviceManager);
										cd.setDeviceCode(siv.getCode());
										JUtil.locateOnScreenCenter(cd);

										// The monitor is closed before setVisible(true) so it is
										// not left up behind the dialog; the catch and finally
										// blocks close it on the other paths.
										ProgressUtil.stopMonitor(monitor);
										cd.setVisible(true);
									}
									catch (Exception ex)
									{
										ProgressUtil.stopMonitor(monitor);
										JException.showException(ex);
									}
									finally
									{
										ProgressUtil.stopMonitor(monitor);
										System.gc();
									}
									return null;
								}
							};
							worker.start();
						}
					}
					catch (NumberFormatException ex)
					{
						JException.showException(ex);
					}
				}
			});
			// Each button starts with the parameter's current enable state and registers its own
			// listener on the enable property to follow later changes.
			jb.setEnabled(param.isEnableState());
			param.addPropertyChangeListener( "enable", new PropertyChangeListener()
			{
				public void propertyChange(final PropertyChangeEvent evt)
				{
					jb.setEnabled(param.isEnableState());
				}
			});

			// The context text is the button label; an icon is added only when the image name is
			// non-empty.
			jb.setText(siv.getContext());
			if ( !siv.getImage().isEmpty() )
			{
				jb.setIcon( JUtil.getIcon( siv.getImage() ) );
			}

			JSeparator jSeparator1 = new JSeparator();
			jSeparator1.setOrientation(SwingConstants.VERTICAL);

			jPanel.add(jSeparator1);
			jPanel.add(jb);
		}


		return jPanel;
	}

	/**
	 * Makes the component follow the parameter's enable state and keeps its border current. The
	 * border is set once immediately, then again whenever the enable or value property changes.
	 */
	public static void setCommonAction(final Parameter param,	final JComponent editor)
	{
		editor.setEnabled( param.isEnableState() );
		param.addPropertyChangeListener("enable",
				new PropertyChangeListener()
				{
					public void propertyChange(final PropertyChangeEvent evt)
					{
						editor.setEnabled( param.isEnableState() );
						setBorder(param, editor);
					}
				});

		// Applied before the value listener is registered, so a freshly built editor already shows
		// the right border.
		setBorder(param, editor);
		param.addPropertyChangeListener("value",
        		new PropertyChangeListener() {
		            public void propertyChange(final PropertyChangeEvent evt)
		            {
		               setBorder(param, editor);
		            }
        });
	}

	/**
	 * Green line border when the parameter reports a value to write, empty border otherwise.
	 */
	public static void setBorder(final Parameter param, final JComponent editor)
	{
		if ( param.isValueToWrite() )
		{
			editor.setBorder(BorderFactory.createLineBorder(Color.GREEN));
		}
		else
		{
			editor.setBorder(BorderFactory.createEmptyBorder());
		}
	}
}
