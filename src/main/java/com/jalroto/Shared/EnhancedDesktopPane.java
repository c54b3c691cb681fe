/*
 * A desktop pane that lists its internal frames in a right-click popup or a supplied menu, where
 * each item shows and de-iconifies its frame and brings it to the front. It also offers grid
 * layouts and tiles the visible, non-iconified frames into one of them. Every size or bounds
 * change re-stacks iconified frames along the bottom edge. When a background component is set, a
 * size change also restarts a one-shot 50 ms timer, and the timer then stretches that background
 * to fill the pane, so a burst of resizes causes a single relayout. Application state events are
 * passed on to children that are EnhancedInternalFrame instances.
 */
package com.jalroto.Shared;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

public class EnhancedDesktopPane
	extends JDesktopPane
	implements MouseListener, ActionListener
{
	/**
	 * Menu action labelled with the frame's title at the moment the action is built. It stores the
	 * frame under a key and, when fired, searches the pane's current frames for it, so a frame
	 * that has since left the pane is ignored silently.
	 */
	public class ChildWindowMenuAction extends AbstractAction implements ActionListener
	{
		public ChildWindowMenuAction(JInternalFrame childWindow)
		{
			super(childWindow.getTitle());
			putValue("EnhancedDesktopPaneChild", childWindow);
		}

		public void actionPerformed(ActionEvent evt)
		{
			JInternalFrame[] existingFrames = getAllFrames();
			Object actionFrame = getValue("EnhancedDesktopPaneChild");

			for (int i = 0; i < existingFrames.length; i++)
			{
				if (existingFrames[i] != actionFrame) {
					continue;
				}

				if (!(existingFrames[i].isVisible())) {
					existingFrames[i].setVisible(true);
				}

				try
				{
					// A veto from setIcon(false) is swallowed and also skips the bring-to-front
					// call below.
					if (existingFrames[i].isIcon()) {
						existingFrames[i].setIcon(false);
					}

					WidgetUtils.childWindowToFront(EnhancedDesktopPane.this, existingFrames[i]);
				}
				catch (PropertyVetoException pve) {
				}

				return;
			}
		}
	}

	/**
	 * Orders frames by their current x or y coordinate, using subtraction of the two coordinates.
	 */
	private class ChildWindowComparator
		implements Comparator<JInternalFrame>
	{
		private boolean useX;

		public ChildWindowComparator(boolean xBased)
		{
			this.useX = xBased;
		}

		public int compare(JInternalFrame o1, JInternalFrame o2)
		{
			if (this.useX)
			{
				return o1.getX() - o2.getX();
			}

			return o1.getY() - o2.getY();
		}

		public boolean equals(Object obj)
		{
			return (obj == this);
		}
	}

	private JComponent background = null;
	private Dimension desktopSize = null;
	/**
	 * One-shot timer whose listener is this pane; restart() pushes the firing back each time it is
	 * called.
	 */
	private Timer resizeDelay = new Timer(50, this);

	public EnhancedDesktopPane()
	{
		this.resizeDelay.setInitialDelay(50);
		this.resizeDelay.setRepeats(false);

		addMouseListener(this);
	}

	/**
	 * Takes a JComponent rather than a Color. Passing the current background again does nothing,
	 * and passing null removes the old one. A new background goes on a layer 100 below the default
	 * layer, and its sizing is left to the timer.
	 */
	public void setBackground(JComponent deskComponent)
	{
		if (deskComponent == this.background) {
			return;
		}

		if (this.background != null)
		{
			remove(this.background);
			repaint();
		}

		this.background = deskComponent;

		if (this.background != null)
		{
			// Place the background below the layer used by the child windows
			int position = JLayeredPane.DEFAULT_LAYER.intValue() - 100;
			add(this.background, new Integer(position));

			this.resizeDelay.restart();
		}
	}

	public void addWindowsMenu(JMenu baseMenu)
	{
		JInternalFrame[] existingFrames = getAllFrames();

		for (int i = 0; i < existingFrames.length; i++)
		{
			ChildWindowMenuAction menuAction = new ChildWindowMenuAction(existingFrames[i]);
			JMenuItem item = new JMenuItem(menuAction);
			baseMenu.add(item);
		}
	}

	/**
	 * Returns false without showing anything for a null event or an empty pane. Otherwise the
	 * popup opens at the event's point, read in the coordinates of the given component, which
	 * defaults to this pane.
	 */
	public boolean showWindowsMenu(MouseEvent evt, Component component)
	{
		if (evt == null) {
			return false;
		}

		if (component == null) {
			component = this;
		}

		JInternalFrame[] existingFrames = getAllFrames();

		if (existingFrames.length < 1) {
			return false;
		}

		JPopupMenu windowList = new JPopupMenu("Windows:");

		for (int i = 0; i < existingFrames.length; i++)
		{
			ChildWindowMenuAction menuAction = new ChildWindowMenuAction(existingFrames[i]);
			JMenuItem item = new JMenuItem(menuAction);
			windowList.add(item);
		}

		Point popupLocation = evt.getPoint();
		windowList.show(component, popupLocation.x, popupLocation.y);

		return true;
	}

	/**
	 * Each rectangle encodes a grid: x columns, y rows, and width/height as the cell size. The
	 * frame count comes from getAllFrames, so hidden and iconified frames are counted too. Example
	 * with 5 frames on 800x600: 5x1 at 160x600, then 3x2 at 266x300, 2x3 at 400x200, 2x4 at
	 * 400x150, and 1x5 at 800x120.
	 */
	public ArrayList<Rectangle> getTileChildrenOptions()
	{
		ArrayList<Rectangle> options = new ArrayList<Rectangle>();
		JInternalFrame[] existingFrames = getAllFrames();

		if (existingFrames.length > 0)
		{
			int totalWidth = getWidth();
			int totalHeight = getHeight();

			Rectangle candidate = new Rectangle();
			candidate.x = existingFrames.length;
			candidate.y = 1;
			candidate.width = (totalWidth / candidate.x);
			candidate.height = totalHeight;

			options.add(candidate);

			for (int i = 2; i <= existingFrames.length; i++)
			{
				candidate = new Rectangle();

				// Round the number of windows per row up
				double windowsPerRow = (double)existingFrames.length / i;
				// Rounds up by adding 1 and letting the int cast truncate, e.g. 5/2 = 2.5 becomes
				// 3.5 and then 3, while an exact 5/5 stays 1.
				if (windowsPerRow != Math.floor(windowsPerRow)) {
					windowsPerRow += 1.0D;
				}

				candidate.x = (int)windowsPerRow;
				candidate.y = i;
				candidate.width = (totalWidth / candidate.x);
				candidate.height = (totalHeight / candidate.y);

				options.add(candidate);
			}
		}

		return options;
	}

	/**
	 * tileOption uses the same encoding as getTileChildrenOptions. Any non-positive field aborts
	 * the call. Cell size is the option's size capped at the pane's share per column and per row,
	 * and ignoreSize forces exactly that share.
	 */
	public void tileChildren(Rectangle tileOption, boolean ignoreSize)
	{
		if ((tileOption == null) || (tileOption.x <= 0) || (tileOption.y <= 0) ||
			(tileOption.width <= 0) || (tileOption.height <= 0)) {
			return;
		}

		int myWidth = getWidth();
		int myHeight = getHeight();
		int windowWidth = tileOption.width;
		int windowHeight = tileOption.height;

		if ((ignoreSize) || (windowWidth > myWidth / tileOption.x)) {
			windowWidth = myWidth / tileOption.x;
		}

		if ((ignoreSize) || (windowHeight > myHeight / tileOption.y)) {
			windowHeight = myHeight / tileOption.y;
		}

		JInternalFrame[] existingFrames = getAllFrames();

		ArrayList<JInternalFrame> visibleFrames = new ArrayList<JInternalFrame>(existingFrames.length);

		for (int i = 0; i < existingFrames.length; i++)
		{
			if ((existingFrames[i].isVisible()) && (!(existingFrames[i].isIcon()))) {
				visibleFrames.add(existingFrames[i]);
			}

		}

		// Sorting the whole list by y and then each row's slice by x keeps the frames in roughly
		// their current on-screen order. With 5 frames in 3 columns, row 0 takes indices 0 to 2
		// and row 1 takes indices 3 and 4.
		ChildWindowComparator sorter = new ChildWindowComparator(false);
		existingFrames = visibleFrames.toArray(new JInternalFrame[0]);
		Arrays.sort(existingFrames, sorter);

		sorter = new ChildWindowComparator(true);
		Rectangle childBounds = new Rectangle();
		childBounds.y = 0;
		childBounds.width = windowWidth;
		childBounds.height = windowHeight;

		int windowCount = existingFrames.length;

		for (int row = 0; row < tileOption.y; row++)
		{
			int firstIndex = row * tileOption.x;

			if (firstIndex >= windowCount) {
				break;
			}

			int maxThisRow = windowCount - firstIndex;

			if (maxThisRow > tileOption.x) {
				maxThisRow = tileOption.x;
			}

			int lastIndex = firstIndex + maxThisRow;
			Arrays.sort(existingFrames, firstIndex, lastIndex, sorter);
			childBounds.x = 0;

			for (int i = firstIndex; i < lastIndex; i++)
			{
				existingFrames[i].setBounds(childBounds);

				childBounds.x += windowWidth;

				// Drops to the next line once another cell would cross the right edge. With cells
				// of myWidth / columns on an 800-wide pane with 3 columns, x runs 0, 266, 532;
				// after the third cell x is 798, and 798 + 266 > 800 triggers the wrap. y changes
				// only here, never at the start of a row.
				if (childBounds.x + windowWidth > myWidth)
				{
					childBounds.x = 0;
					childBounds.y += windowHeight;
				}
			}
		}
	}

	/**
	 * Children that are not EnhancedInternalFrame instances are skipped.
	 */
	public void applicationStateChanged(ActionEvent evt)
	{
		JInternalFrame[] existingFrames = getAllFrames();

		for (int i = 0; i < existingFrames.length; i++)
		{
			if (!(existingFrames[i] instanceof EnhancedInternalFrame)) {
				continue;
			}

			((EnhancedInternalFrame)existingFrames[i]).applicationStateChanged(evt);
		}
	}

	/**
	 * For EnhancedInternalFrame children, dispose also disposes their attached dialogs first.
	 */
	public void closeChildren()
	{
		JInternalFrame[] existingFrames = getAllFrames();

		for (int i = 0; i < existingFrames.length; i++) {
			existingFrames[i].dispose();
		}
	}

	public Frame getHostFrame() {
		return WidgetUtils.getHostFrame(this);
	}

	public Dialog getHostDialog() {
		return WidgetUtils.getHostDialog(this);
	}

	/**
	 * All four size and bounds overrides re-stack the icons after the new size is applied, then
	 * record the size so the background can follow.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);

		moveMinimizedChildren();

		if (this.background != null)
			checkBackgroundSize(width, height);
	}

	public void setBounds(Rectangle r)
	{
		super.setBounds(r);

		moveMinimizedChildren();

		// A null rectangle skips only the background check, after the superclass call and the icon
		// re-stack.
		if ((r != null) && (this.background != null))
			checkBackgroundSize(r.width, r.height);
	}

	public void setSize(Dimension d)
	{
		super.setSize(d);

		moveMinimizedChildren();

		if ((d != null) && (this.background != null))
			checkBackgroundSize(d.width, d.height);
	}

	public void setSize(int width, int height)
	{
		super.setSize(width, height);

		moveMinimizedChildren();

		if (this.background != null)
			checkBackgroundSize(width, height);
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		if (e.getButton() == MouseEvent.BUTTON3)
			showWindowsMenu(e, null);
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == this.resizeDelay)
			sizeBackground();
	}

	/**
	 * Lays icons left to right from the bottom-left corner and starts a new row above when the
	 * next icon would pass the right edge. With a height of 600 and 30-tall icons, the first row
	 * sits at y 569 and the next at y 539. Each icon's own height is used, so icons of mixed sizes
	 * shift the rows.
	 */
	private void moveMinimizedChildren()
	{
		JInternalFrame[] existingFrames = getAllFrames();
		int lowerLeftX = 0;
		int width = getWidth();
		int lowerLeftY = getHeight() - 1;

		for (int i = 0; i < existingFrames.length; i++)
		{
			if ((!(existingFrames[i].isVisible())) || (!(existingFrames[i].isIcon()))) {
				continue;
			}

			JInternalFrame.JDesktopIcon iconFrame = existingFrames[i].getDesktopIcon();
			Rectangle iconBounds = iconFrame.getBounds();

			if (lowerLeftX + iconBounds.width > width)
			{
				lowerLeftY -= iconBounds.height;
				lowerLeftX = 0;
			}

			iconFrame.setBounds(lowerLeftX, lowerLeftY - iconBounds.height, iconBounds.width, iconBounds.height);

			lowerLeftX += iconBounds.width;
		}
	}

	private void checkBackgroundSize(int width, int height)
	{
		Dimension newSize = new Dimension(width, height);

		// Restarts the timer only when the size differs from the last recorded one, so repeated
		// calls at the same size do not keep postponing the resize.
		if ((this.desktopSize == null) || (!(this.desktopSize.equals(newSize))))
		{
			this.desktopSize = newSize;
			this.resizeDelay.restart();
		}
	}

	private void sizeBackground()
	{
		if (this.background == null) {
			return;
		}

		Dimension deskSize = getSize();

		// Waits for a real size; a zero or negative size leaves the background untouched.
		if ((deskSize == null) || (deskSize.width <= 0) || (deskSize.height <= 0)) {
			return;
		}

		this.background.setBounds(0, 0, deskSize.width, deskSize.height);

		this.background.revalidate();
	}
}
