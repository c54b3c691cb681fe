/*
 * Keeps one sorted list of the matches at a single location and draws its rows. The constructor
 * takes the matching entries from a MatchInfoList, sorts them and registers with that list. The
 * list then calls matchChanged for every changed match, so the entry can leave, enter or move
 * here, and list listeners hear of each step. The same comparator serves the first sort and every
 * later insert, so the list stays in order.
 */
package com.jalroto.Shared;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class LocationSpecificMatchList
	extends AbstractListModel
	implements ListCellRenderer
{
	/**
	 * Null for the ready for assignment list.
	 */
	private String location;
	private Comparator<RemoteMatchInfo> order;
	private ArrayList<RemoteMatchInfo> shown = new ArrayList<RemoteMatchInfo>();
	/**
	 * One label is reused for every row, and the renderer refills it on each call.
	 */
	private JLabel row = new JLabel();

	/**
	 * Sort modes: 0 match number, 1 start time, 2 bracket title, 3 round number; ties go by match
	 * number.
	 */
	public LocationSpecificMatchList(MatchInfoList allMatches, String location, int sortMode)
	{
		this.location = location;

		switch (sortMode)
		{
			case 1:
				this.order = Comparator.comparingLong(match -> match.startTime);
				break;

			case 2:
				this.order = Comparator.comparing(match -> match.bracketTitle);
				break;

			case 3:
				this.order = Comparator.comparingInt(match -> match.roundNumber);
				break;

			default:
				// Sort mode 0, and any unknown mode, compares all matches as equal, so the match
				// number tie-break alone decides the order.
				this.order = (first, second) -> 0;
				break;
		}

		// In start-time mode, for example, two matches that start at the same time, numbered 7 and
		// 4, come out as 4 then 7.
		this.order = this.order.thenComparingInt(match -> match.number);

		Font listFont = UIManager.getFont("List.font");
		this.row.setFont((listFont == null) ? new Font(Font.DIALOG, Font.PLAIN, 12) : listFont);
		// Without opaque, the label would not paint the selection background that the renderer
		// sets.
		this.row.setOpaque(true);

		for (RemoteMatchInfo match : allMatches.matches.values())
		{
			if (Objects.equals(match.location, location)) {
				this.shown.add(match);
			}
		}

		this.shown.sort(this.order);
		allMatches.addView(this);
	}

	public int getSize()
	{
		return this.shown.size();
	}

	public Object getElementAt(int index)
	{
		return this.shown.get(index);
	}

	public void setFont(Font font)
	{
		this.row.setFont(font);
	}

	public Font getFont()
	{
		return this.row.getFont();
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
		boolean cellHasFocus)
	{
		// Sent times show on location lists only, not on the ready list.
		this.row.setText(((RemoteMatchInfo)value).getRowText(this.location != null));
		this.row.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		this.row.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

		return this.row;
	}

	/**
	 * Takes out the match's old entry, then puts the match in its sorted place if it belongs here.
	 */
	void matchChanged(RemoteMatchInfo match)
	{
		for (int i = 0; i < this.shown.size(); i++)
		{
			// Found by number rather than by identity, because an update may carry a new object
			// for the same match.
			if (this.shown.get(i).number == match.number)
			{
				this.shown.remove(i);
				fireIntervalRemoved(this, i, i);
				break;
			}
		}

		if (Objects.equals(match.location, this.location))
		{
			int index = 0;

			// The match goes before the first entry that does not sort lower, and numbers keep
			// ties apart. With 2, 5 and 9 in number order, match 6 lands at index 2.
			while ((index < this.shown.size()) && (this.order.compare(this.shown.get(index), match) < 0)) {
				index++;
			}

			this.shown.add(index, match);
			fireIntervalAdded(this, index, index);
		}
	}
}
