/*
 * Puts one icon in the system tray and keeps its tooltip as the application name followed by up to
 * two status lines. Each setter stores its own text and rebuilds the whole tooltip, so the
 * installer and package lines can be updated independently and in any order. When the tray is
 * unsupported or adding the icon fails, trayIcon stays null and every later update is skipped.
 */
package com.belnozo.view.windows;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Icon in the system tray whose tooltip shows the application name and the update status of the
 * installer and of the packages. Where the system has no tray it does nothing.
 */
public class SystemTrayIcon {

	static Logger log = LogManager.getLogger(SystemTrayIcon.class.getName());

	private TrayIcon trayIcon;

	private String tooltipInstaller = "";

	private String tooltipPackages = "";

	public SystemTrayIcon() {
		if (!SystemTray.isSupported()) {
			return;
		}
		try {
			trayIcon = new TrayIcon(JUtil.getTrayIcon(), ARes.getApplicationName());
			trayIcon.setImageAutoSize(true);
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException | RuntimeException e) {
			log.warn("no tray icon", e);
			trayIcon = null;
		}
	}

	public synchronized void setTooltipInstaller(String text) {
		// Null clears the line; an empty text is left out of the tooltip altogether.
		tooltipInstaller = text == null ? "" : text;
		updateTooltip();
	}

	public synchronized void setTooltipPackages(String text) {
		tooltipPackages = text == null ? "" : text;
		updateTooltip();
	}

	private void updateTooltip() {
		if (trayIcon == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(ARes.getApplicationName());
		if (tooltipInstaller.length() > 0) {
			sb.append('\n').append(tooltipInstaller);
		}
		if (tooltipPackages.length() > 0) {
			sb.append('\n').append(tooltipPackages);
		}
		trayIcon.setToolTip(sb.toString());
	}
}
