/*
 * Lays out one match location list. A top strip holds a title label and, if allowed, a "Do not
 * use" checkbox, with a scroll pane holding the list below it. Ticking the checkbox turns off drop
 * on the list. setHostTitle passes a title on to whatever container was registered through
 * setHostContainer, and getChildFrame wraps a list in its own internal frame.
 */
package com.jalroto.AnnouncerSR;

import com.jalroto.Shared.EnhancedInternalFrame;
import com.jalroto.Shared.WidgetUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

//
// A panel for displaying a match location list in a window
//
public class MatchesListPanel
extends JPanel
implements ActionListener
{
	private JLabel listTitle;
	private JCheckBox disableList;
	private MatchLocationJList matchList;
	private Container host;


	//
	// Create one of these in frame mode
	//
	public static EnhancedInternalFrame getChildFrame(MatchLocationJList list_pane, MouseListener clicker)
	{
		return(new MatchesListInternalFrame(list_pane, clicker));
	}


	//
	// Constructor
	//
	public MatchesListPanel(MatchLocationJList list_pane, boolean allow_disable, MouseListener clicker)
	{
		super(new BorderLayout());
		String list_name = list_pane.getName();
		// A list with no name is the unassigned pool; a list named "Court 1" gets the title "Sent
		// to Court 1".
		String title = (list_name == null) ? "Ready for assignment" : "Sent to " + list_name;
		listTitle = new JLabel(title);
		if (clicker != null)
		{
			listTitle.addMouseListener(clicker);
		}
		disableList = new JCheckBox("Do not use");
		disableList.addActionListener(this);
		matchList = list_pane;

		JPanel top = new JPanel();
		top.add(listTitle);
		// Without allow_disable the checkbox is still created and listened to, but it is never
		// shown, so drop stays as the list has it.
		if (allow_disable)
		{
			top.add(disableList);
		}
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(list_pane), BorderLayout.CENTER);
	}


	//
	// Set up the parent frame reference
	//
	public void setHostContainer(Container host_frame)
	{
		host = host_frame;
	}


	//
	// Set the title of the hosting window
	//
	public void setHostTitle(String title)
	{
		// With no registered host, for example a panel not built through MatchesListInternalFrame,
		// the title request is silently dropped.
		if (host != null)
		{
			WidgetUtils.setHostTitle(host, title);
		}
	}


	//
	// Event handler
	//
	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		if (source == disableList)
		{
			// A ticked box means do not use, so drop is enabled exactly when the box is clear.
			boolean enable = !disableList.isSelected();
			matchList.enableDrop(enable);
		}
	}
}
