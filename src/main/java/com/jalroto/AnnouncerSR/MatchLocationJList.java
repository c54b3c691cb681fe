package com.jalroto.AnnouncerSR;

import com.jalroto.Shared.LocationSpecificMatchList;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.TransferHandler;

//
// A type of JList (see javax.swing) specially adapted for displaying match lists by location.
// These require special cell renderers to show them correctly and a certain minimum size.
//
public class MatchLocationJList
extends JList
implements ActionListener
{
	private String listName;
	private Timer refreshTimer;
	private boolean dropEnabled;

	//
	// Constructor
	//
	public MatchLocationJList(LocationSpecificMatchList matchList, String description, TransferHandler xferHandler)
	{
		// The match list is both the model and the cell renderer, so its font and data stay tied
		// to this list.
		super(matchList);
		setCellRenderer(matchList);
		setDragEnabled(true);
		setTransferHandler(xferHandler);
		setVisibleRowCount(12);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listName = description;
		// Fires after 60000 ms, one minute, with no painting; paintComponent pushes it back on
		// every paint.
		refreshTimer = new Timer(60000, this);
		dropEnabled = true;
	}


	//
	// Override setModel to assign the match list as cell renderer
	//
	public void setModel(ListModel model)
	{
		// Any model other than a LocationSpecificMatchList throws ClassCastException here.
		LocationSpecificMatchList match_list = (LocationSpecificMatchList)model;
		super.setModel(match_list);
		setCellRenderer(match_list);
	}


	//
	// Get the name of the list
	//
	public String getName()
	{
		return listName;
	}


	//
	// Is drop enabled?
	//
	public boolean dropAllowed()
	{
		return dropEnabled;
	}


	//
	// Enable or disable drop capability
	//
	public void enableDrop(boolean enable)
	{
		dropEnabled = enable;
	}


	//
	// Override the font setting to update underlying font
	//
	public void setFont(Font new_font)
	{
		if (new_font != null)
		{
			super.setFont(new_font);
			// The renderer can be null before one has been assigned, so the font is then only
			// stored on the list itself.
			LocationSpecificMatchList match_list = (LocationSpecificMatchList)getCellRenderer();
			if (match_list != null)
			{
				match_list.setFont(new_font);
				invalidate();
			}
		}
	}


	//
	// Override the get font method to get it from the match list
	//
	public Font getFont()
	{
		// Once a renderer exists, the match list's font is the one used, so list and cells always
		// agree.
		LocationSpecificMatchList match_list = (LocationSpecificMatchList)getCellRenderer();
		if (match_list == null)
		{
			return super.getFont();
		}
		return match_list.getFont();
	}


	//
	// Handle an event fired by a timer
	//
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == refreshTimer)
		{
			repaint();
		}
	}


	//
	// Override the paintComponent method to refresh the display whenever idle
	//
	protected void paintComponent(Graphics grafix)
	{
		super.paintComponent(grafix);

		// Every paint restarts the countdown, so the timed repaint happens only after a full idle
		// minute.
		if (!refreshTimer.isRunning())
		{
			refreshTimer.start();
		}
		else
		{
			refreshTimer.restart();
		}
	}
}
