// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.internal.Page;

import java.util.Optional;

/** A page's document; createElement gives the typed element for the tag (input, select, option). */
public final class Document extends Node
{
	Document(Page page, org.w3c.dom.Node node)
	{
		super(page, node);
	}

	private org.w3c.dom.Document document()
	{
		return (org.w3c.dom.Document) node;
	}

	public Optional<Element> documentElement()
	{
		return fx(() -> Optional.ofNullable((Element) Nodes.wrap(page, document().getDocumentElement())));
	}

	public Element createElement(String tagName)
	{
		return fx(() -> (Element) Nodes.wrap(page, document().createElement(tagName)));
	}

	public Node createTextNode(String text)
	{
		return fx(() -> Nodes.wrap(page, document().createTextNode(text)));
	}
}
