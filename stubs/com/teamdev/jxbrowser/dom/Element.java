// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;

/** An element. Attribute names are matched without regard to case, as HTML does. */
public class Element extends Node
{
	Element(Page page, org.w3c.dom.Node node)
	{
		super(page, node);
	}

	private org.w3c.dom.Element element()
	{
		return (org.w3c.dom.Element) node;
	}

	public String innerHtml()
	{
		return fx(() -> String.valueOf(js().getMember("innerHTML")));
	}

	/** Parses the HTML into child nodes in place of the present ones. */
	public void innerHtml(String html)
	{
		Fx.run(() -> js().setMember("innerHTML", html));
	}

	public String innerText()
	{
		return fx(() -> String.valueOf(js().getMember("innerText")));
	}

	public void innerText(String text)
	{
		Fx.run(() -> js().setMember("innerText", text));
	}

	public void putAttribute(String name, String value)
	{
		Fx.run(() -> element().setAttribute(name, value));
	}

	public void removeAttribute(String name)
	{
		Fx.run(() -> element().removeAttribute(name));
	}

	public boolean hasAttribute(String name)
	{
		return fx(() -> element().hasAttribute(name));
	}

	/** The attribute's value, "" when the element has no such attribute. */
	public String attributeValue(String name)
	{
		return fx(() -> {
			String value = element().getAttribute(name);
			return value == null ? "" : value;
		});
	}

	public void scrollIntoView(AlignTo alignTo)
	{
		Fx.run(() -> js().call("scrollIntoView", alignTo == AlignTo.TOP));
	}

	public enum AlignTo
	{
		TOP
	}
}
