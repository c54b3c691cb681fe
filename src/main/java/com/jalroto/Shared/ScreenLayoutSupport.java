/*
 * Reads the platform's identity once, when the class loads, and sizes a frame to fill its screen
 * less the insets the system reserves.
 */
package com.jalroto.Shared;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class ScreenLayoutSupport
{
	public static String osName = System.getProperty("os.name");
	public static String osVersion = System.getProperty("os.version");
	public static String osArch = System.getProperty("os.arch");
	public static String javaVersion = System.getProperty("java.version");
	public static String javaVendor = System.getProperty("java.vendor");
	/**
	 * Public and not final, so it can be changed after loading.
	 */
	public static boolean isMacOS = osName.toLowerCase().startsWith("mac");

	public ScreenLayoutSupport(Frame frame)
	{
		GraphicsConfiguration screen = frame.getGraphicsConfiguration();
		Rectangle usable = screen.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(screen);

		// On a 1920 by 1080 screen at the origin with a 40-pixel bottom inset, the frame gets 0,
		// 0, 1920, 1040.
		frame.setBounds(usable.x + insets.left, usable.y + insets.top, usable.width - insets.left - insets.right,
			usable.height - insets.top - insets.bottom);
	}
}
