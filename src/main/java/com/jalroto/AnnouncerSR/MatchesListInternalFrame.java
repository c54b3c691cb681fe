/*
 * Shows one match location list in its own internal window. The constructor wraps the list in a
 * MatchesListPanel, adds it to the content pane, gives the panel a reference back to this frame
 * and sizes the window. setFont passes a new font down to that panel.
 */
package com.jalroto.AnnouncerSR;

import com.jalroto.Shared.EnhancedInternalFrame;
import com.jalroto.Shared.WidgetUtils;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseListener;

//
// A window for displaying a single match location panel
//
class MatchesListInternalFrame
extends EnhancedInternalFrame
{
	private MatchesListPanel panel;


	//
	// Constructor
	//
	public MatchesListInternalFrame(MatchLocationJList list_pane, MouseListener clicker)
	{
		super(list_pane.getName(), true, false, false, true);
		panel = new MatchesListPanel(list_pane, true, clicker);
		getContentPane().add(panel);
		// The panel keeps this frame as its host so that a later setHostTitle call can retitle
		// this window.
		panel.setHostContainer(this);
		pack();
	}


	//
	// Set the displayed font
	//
	public void setFont(Font font)
	{
		super.setFont(font);
		Container host = getContentPane();
		// Component 0 is the panel added by the constructor; the count check keeps getComponent(0)
		// from failing while the pane is still empty.
		if (host.getComponentCount() > 0)
		{
			MatchesListPanel panel = (MatchesListPanel)getContentPane().getComponent(0);
			WidgetUtils.updateComponentFont(panel, font);
		}
	}
}
