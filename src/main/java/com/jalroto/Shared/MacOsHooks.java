/*
 * Applies macOS desktop settings: whether menus go to the screen menu bar, and the Dock icon.
 */
package com.jalroto.Shared;

import java.awt.Taskbar;

import javax.swing.ImageIcon;

public class MacOsHooks
{
	public static void moveMenusToMainMenuBar(boolean useScreenMenuBar)
	{
		System.setProperty("apple.laf.useScreenMenuBar", Boolean.toString(useScreenMenuBar));
	}

	public static void setDockIconImage(String resourcePath, Class base)
	{
		ImageIcon icon = WidgetUtils.getImageIcon(resourcePath, base);

		// Nothing happens when the image is missing or when the platform cannot set a taskbar
		// icon.
		if ((icon != null) && (Taskbar.isTaskbarSupported()) &&
			(Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))) {
			Taskbar.getTaskbar().setIconImage(icon.getImage());
		}
	}
}
