// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.internal.Page;

/** Internal to the stand-in: wraps a WebView DOM node in the type its tag calls for. */
public final class Nodes
{
	private Nodes()
	{
	}

	public static Node wrap(Page page, org.w3c.dom.Node node)
	{
		if (node == null)
		{
			return null;
		}
		if (node instanceof org.w3c.dom.Document)
		{
			return new Document(page, node);
		}
		if (node instanceof org.w3c.dom.Element)
		{
			switch (node.getNodeName().toLowerCase())
			{
			case "input":
				return new InputElement(page, node);
			case "select":
				return new SelectElement(page, node);
			case "option":
				return new OptionElement(page, node);
			default:
				return new Element(page, node);
			}
		}
		return new Node(page, node);
	}
}
