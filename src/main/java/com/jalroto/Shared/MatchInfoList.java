/*
 * Holds every match keyed by match number and passes each change on to the location lists built
 * over it. A change comes either as a location and card time for one match, through update, or as
 * whole replacement entries, through processUpdates. Both end in tellViews.
 */
package com.jalroto.Shared;

import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Element;

public class MatchInfoList
{
	TreeMap<Integer, RemoteMatchInfo> matches = new TreeMap<Integer, RemoteMatchInfo>();
	/**
	 * Every list built on this one; each hears of every change.
	 */
	private ArrayList<LocationSpecificMatchList> views = new ArrayList<LocationSpecificMatchList>();

	public MatchInfoList(XmlUtils.FileInfo info, Vector<Element> matchElements)
	{
		for (int i = 0; i < matchElements.size(); i++)
		{
			RemoteMatchInfo match = new RemoteMatchInfo(info, matchElements.get(i));
			// A later element with the same number replaces the earlier one.
			this.matches.put(match.number, match);
		}
	}

	public RemoteMatchInfo getMatchByNumber(int number)
	{
		return this.matches.get(number);
	}

	public boolean update(int number, String location, long cardSent)
	{
		RemoteMatchInfo match = this.matches.get(number);

		// False means the views were told nothing: either the number is unknown or both values
		// already match.
		if ((match == null) || ((Objects.equals(match.location, location)) && (match.cardSent == cardSent))) {
			return false;
		}

		match.location = location;
		match.cardSent = cardSent;
		tellViews(match);

		return true;
	}

	public void processUpdates(XmlUtils.FileInfo info, Vector<Element> matchElements)
	{
		for (int i = 0; i < matchElements.size(); i++)
		{
			RemoteMatchInfo match = new RemoteMatchInfo(info, matchElements.get(i));
			this.matches.put(match.number, match);
			tellViews(match);
		}
	}

	void addView(LocationSpecificMatchList view)
	{
		this.views.add(view);
	}

	private void tellViews(RemoteMatchInfo match)
	{
		for (int i = 0; i < this.views.size(); i++) {
			this.views.get(i).matchChanged(match);
		}
	}
}
