/*
 * Shows modal message dialogs over whichever window is currently active, titled with the
 * application name. The warning helpers build their text, some from a localized MessageFormat
 * template, and all pass through show with the parameter's localized name as the title.
 */
package legacy.smart.hhr;

import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.rules.RuleTest;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class ShowMessage {
	
	/**
	 * A blank or null title gives the application name alone; a title such as "Speed" gives
	 * "AppName: Speed". The progress display is stopped before the modal dialog opens.
	 */
	public static void show(String title, String message, int type) {
		if (StringUtils.isBlank(title)) {
			title = "";
		} else {
			title = ": " + title;
		}
		ProgressUtil.stop();
		Window window = ActiveWindowTracker.findActiveWindow();
		JOptionPane.showMessageDialog(window, message, ARes.getApplicationName() + title, type);
	}

	public static void showWarning(Parameter param, String text) {
		show(param.getNameLang(), text, JOptionPane.WARNING_MESSAGE);
	}

	public static void showWarning(Parameter param, String value, String oldValue) {
		// The array order fills the template placeholders: {0} new value, {1} parameter name, {2}
		// previous value.
		Object[] arguments ={value,param.getNameLang(), oldValue };
		String text = MessageFormat.format(LRes.getString("PARAMETER_MESSAGE_ERROR"), arguments);
		show(param.getNameLang(), text, JOptionPane.WARNING_MESSAGE);
	}

	public static void showWarningRuleTest(Parameter param, RuleTest rule, String oldValue) {
		// The placeholders are {0} left name, {1} condition, {2} rigth name and {3} previous
		// value.
		Object[] arguments ={rule.left.getNameLang(),rule.getCondition(), rule.rigth.getNameLang(), oldValue };
		String text = MessageFormat.format(LRes.getString("PARAMETER_RULETEST_MESSAGE_ERROR"), arguments);
		show(param.getNameLang(), text, JOptionPane.WARNING_MESSAGE);
	}
}
