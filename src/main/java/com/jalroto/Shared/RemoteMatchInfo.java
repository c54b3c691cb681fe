/*
 * Holds one match as read from an XML element and builds the text of its list row. Missing or
 * non-numeric number fields are left at 0.
 */
package com.jalroto.Shared;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RemoteMatchInfo
{
	int number;
	String bracketTitle;
	int roundNumber;
	long startTime;
	long cardSent;
	String place;
	/**
	 * Null while the match is ready for assignment.
	 */
	String location;
	String competitors;

	public RemoteMatchInfo(XmlUtils.FileInfo info, Element match)
	{
		this.number = (int)getNumber(info, match, "MatchNumber");
		this.bracketTitle = getText(info, match, "BracketTitle", "");
		this.roundNumber = (int)getNumber(info, match, "RoundNumber");
		this.startTime = getNumber(info, match, "StartTime");
		this.cardSent = getNumber(info, match, "CardSent");
		this.place = getText(info, match, "Place", null);
		this.location = getText(info, match, "MatchLocation", null);

		// getElementsByTagName searches all descendants, so Competitor elements at any depth are
		// joined in document order. Two names give "A vs B", and an empty name shows as ?.
		NodeList names = match.getElementsByTagName("Competitor");
		StringBuilder text = new StringBuilder();

		for (int i = 0; i < names.getLength(); i++) {
			text.append((i == 0) ? "" : " vs ").append(XmlUtils.getValue(info, (Element)names.item(i), "?"));
		}

		this.competitors = text.toString();
	}

	public int getNumber()
	{
		return this.number;
	}

	public String getPlace()
	{
		return this.place;
	}

	/**
	 * One row of a list; with showSent, the minutes since the card was sent are added.
	 */
	String getRowText(boolean showSent)
	{
		// A start time of 0 means none. Other values are read as epoch milliseconds and shown as
		// hours and minutes in the local time zone.
		String start = (this.startTime == 0) ? "--:--" : new SimpleDateFormat("HH:mm").format(new Date(this.startTime));
		String text = "#" + this.number + "  " + this.bracketTitle + "  R" + this.roundNumber + "  " + start +
			"  " + this.competitors + ((this.place == null) ? "" : "  @ " + this.place);

		if ((showSent) && (this.cardSent > 0)) {
			// Whole minutes, rounded down: a card sent 119 seconds ago shows 1 min.
			text += "  (sent " + (System.currentTimeMillis() - this.cardSent) / 60000 + " min ago)";
		}

		return text;
	}

	private static String getText(XmlUtils.FileInfo info, Element match, String name, String defaultValue)
	{
		NodeList found = match.getElementsByTagName(name);

		// Only the first element with that name counts.
		return (found.getLength() == 0) ? defaultValue : XmlUtils.getValue(info, (Element)found.item(0), defaultValue);
	}

	private static long getNumber(XmlUtils.FileInfo info, Element match, String name)
	{
		try {
			// A missing element, through the "0" default, and unparseable text both give 0.
			return Long.parseLong(getText(info, match, name, "0").trim());
		}
		catch (NumberFormatException nfe) {
			return 0;
		}
	}
}
