/*
 * Collects concern messages in insertion order, keeping duplicates, and renders them one per line
 * through TextUtil with an optional header.
 */
package com.oe.common.framework;

import com.oe.common.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class Concerns
{

	private ArrayList<String> concerns = new ArrayList<>();

	public void add(final String concern)
	{
		concerns.add(concern);
	}

	public boolean notEmpty()
	{
		return concerns.size() > 0;
	}

	public boolean isEmpty()
	{
		return concerns.size() == 0;
	}

	public String format()
	{
		return TextUtil.formatOnePerLine("", concerns);
	}

	public String format(String header)
	{
		return TextUtil.formatOnePerLine(header, concerns);
	}

	public List<String> list()
	{
		return new ArrayList<>(concerns);
	}

	public String getFirst()
	{
		// Throws IndexOutOfBoundsException when nothing was added; check notEmpty first.
		return concerns.get(0);
	}
}
