/*
 * Small Swing helpers for look and feel, icons, window placement and fonts, and for finding or
 * titling the window that holds a component. setBestLocation is the only one with logic of its
 * own: it picks a free spot for an internal frame on a desktop.
 */
package com.jalroto.Shared;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class WidgetUtils
{
	public static void useWindowsLandF()
	{
		try {
			// If the look and feel cannot be loaded, for instance off Windows, the current one
			// stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}
		catch (Exception e) {
		}
	}

	public static ImageIcon getImageIcon(String resourcePath, Class base)
	{
		// The leading slash makes the path start from the root of the class path rather than from
		// base's package.
		URL location = base.getResource("/" + resourcePath);

		return (location == null) ? null : new ImageIcon(location);
	}

	public static void showCentered(Window window)
	{
		// With no owner this centres the window on the screen. For a modal dialog, setVisible
		// returns only once the dialog closes.
		window.setLocationRelativeTo(window.getOwner());
		window.setVisible(true);
	}

	public static void setDefaultButton(JDialog dialog, JButton button)
	{
		dialog.getRootPane().setDefaultButton(button);
	}

	public static void updateComponentFont(Component component, Font font)
	{
		component.setFont(font);

		if (component instanceof Container)
		{
			Component[] children = ((Container)component).getComponents();

			for (int i = 0; i < children.length; i++) {
				// Every descendant gets the same font, so containers nested to any depth are
				// covered.
				updateComponentFont(children[i], font);
			}
		}
	}

	/**
	 * Tries the top left corner, then the right and bottom edges of the other windows, row by row,
	 * for a place inside the desktop that overlaps no other window.
	 */
	public static void setBestLocation(JDesktopPane desktop, JInternalFrame frame)
	{
		Rectangle desk = new Rectangle(desktop.getSize());
		JInternalFrame[] others = desktop.getAllFrames();
		// Sorted sets, so candidates are tried top row first and leftmost first, and a duplicate
		// edge is tried only once.
		TreeSet<Integer> lefts = new TreeSet<Integer>();
		TreeSet<Integer> tops = new TreeSet<Integer>();
		lefts.add(0);
		tops.add(0);

		for (int i = 0; i < others.length; i++)
		{
			lefts.add(others[i].getX() + others[i].getWidth());
			tops.add(others[i].getY() + others[i].getHeight());
		}

		for (int top : tops)
		{
			for (int left : lefts)
			{
				Rectangle spot = new Rectangle(left, top, frame.getWidth(), frame.getHeight());
				boolean free = desk.contains(spot);

				for (int i = 0; (free) && (i < others.length); i++) {
					// The frame being placed is ignored. Rectangle.intersects counts only real
					// overlap, so windows may share an edge. On an 800 by 600 desktop with one 400
					// by 300 window at the origin, a 300 by 200 frame fails at 0,0 and lands at
					// 400,0.
					free = (others[i] == frame) || (!spot.intersects(others[i].getBounds()));
				}

				if (free)
				{
					frame.setLocation(left, top);
					return;
				}
			}
		}

		// Reached when no candidate fits, such as for a frame larger than the desktop.
		frame.setLocation(0, 0);
	}

	public static void childWindowToFront(JDesktopPane desktop, JInternalFrame frame)
		throws PropertyVetoException
	{
		frame.moveToFront();
		// setSelected throws PropertyVetoException if a listener vetoes the selection.
		frame.setSelected(true);
	}

	public static Frame getHostFrame(Component component)
	{
		// Null when the component is not inside a Frame.
		return (Frame)SwingUtilities.getAncestorOfClass(Frame.class, component);
	}

	public static Dialog getHostDialog(Component component)
	{
		return (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, component);
	}

	public static void setHostTitle(Container host, String title)
	{
		// Other host types are left untitled.
		if (host instanceof Frame) {
			((Frame)host).setTitle(title);
		}
		else if (host instanceof Dialog) {
			((Dialog)host).setTitle(title);
		}
		else if (host instanceof JInternalFrame) {
			((JInternalFrame)host).setTitle(title);
		}
	}
}
