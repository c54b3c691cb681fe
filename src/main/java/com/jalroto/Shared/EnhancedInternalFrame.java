/*
 * An internal frame that keeps a list of dialogs attached to it and listens to each one. A dialog
 * is dropped from the list once it closes, and disposing the frame disposes any dialogs still
 * attached. The frame can also shrink itself to fit its desktop pane, and it offers an empty
 * applicationStateChanged hook that the desktop pane calls.
 */
package com.jalroto.Shared;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

public class EnhancedInternalFrame
	extends JInternalFrame
	implements WindowListener
{
	private Vector<Dialog> childDialogs;

	public EnhancedInternalFrame()
	{
		initThis();
	}

	public EnhancedInternalFrame(String title)
	{
		super(title);
		initThis();
	}

	public EnhancedInternalFrame(String title, boolean resizable, boolean closable,
		boolean maximizable, boolean iconifiable)
	{
		super(title, resizable, closable, maximizable, iconifiable);
		initThis();
	}

	/**
	 * Only ever shrinks the frame and keeps its position. It skips iconified or maximized frames,
	 * frames with no desktop pane, and panes under 100 pixels on either side.
	 */
	public void checkSizeLimit(boolean limitWidth, boolean limitHeight)
	{
		if ((this.isIcon) || (this.isMaximum)) {
			return;
		}

		JDesktopPane container = getDesktopPane();

		if (container == null) {
			return;
		}

		Dimension limits = container.getSize();

		if ((limits == null) || (limits.width < 100) || (limits.height < 100)) {
			return;
		}

		Rectangle bounds = getBounds();
		boolean update = false;

		if ((limitWidth) && (bounds.width > limits.width))
		{
			bounds.width = limits.width;
			update = true;
		}

		if ((limitHeight) && (bounds.height > limits.height))
		{
			bounds.height = limits.height;
			update = true;
		}

		if (update)
			setBounds(bounds);
	}

	/**
	 * A null or already attached dialog is ignored, so the listener is never added twice.
	 */
	public void attachDialog(Dialog dialog)
	{
		if ((dialog == null) || (this.childDialogs.contains(dialog))) {
			return;
		}

		this.childDialogs.add(dialog);

		dialog.addWindowListener(this);
	}

	public void dispose()
	{
		disposeAttachedDialogs();

		super.dispose();
	}

	public Frame getHostFrame() {
		return WidgetUtils.getHostFrame(this);
	}

	public Dialog getHostDialog() {
		return WidgetUtils.getHostDialog(this);
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void applicationStateChanged(ActionEvent evt)
	{
	}

	public void windowClosing(WindowEvent e)
	{
	}

	/**
	 * Closing a dialog that is not in the list leaves everything as it is. A match loses its
	 * listener and its entry.
	 */
	public void windowClosed(WindowEvent e)
	{
		Window closedWindow = e.getWindow();

		if (!(closedWindow instanceof Dialog)) {
			return;
		}

		Dialog myDialog = (Dialog)closedWindow;

		int myDialogIndex = this.childDialogs.indexOf(myDialog);

		if (myDialogIndex == -1) {
			return;
		}

		myDialog.removeWindowListener(this);
		this.childDialogs.remove(myDialogIndex);
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	/**
	 * Works from the last entry back, disposing each dialog before removing it. A windowClosed
	 * that arrives later for such a dialog finds no entry and returns.
	 */
	protected void disposeAttachedDialogs()
	{
		int entryIndex;
		while (this.childDialogs.size() > 0) {
			entryIndex = this.childDialogs.size() - 1;
			this.childDialogs.elementAt(entryIndex).dispose();
			this.childDialogs.removeElementAt(entryIndex);
		}
	}

	private void initThis() {
		this.childDialogs = new Vector<Dialog>();
	}
}
