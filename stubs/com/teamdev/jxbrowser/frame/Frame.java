// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Nodes;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;

import java.util.Optional;

import netscape.javascript.JSException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The main frame of a browser: its document and its JavaScript. */
public final class Frame
{
	static Logger log = LogManager.getLogger(Frame.class.getName());

	private final Page mPage;

	public Frame(Page page)
	{
		mPage = page;
	}

	public Optional<Document> document()
	{
		return Fx.call(() -> {
			org.w3c.dom.Document document = mPage.engine().getDocument();
			return document == null ? Optional.empty() : Optional.of((Document) Nodes.wrap(mPage, document));
		});
	}

	/**
	 * Runs the script in the page and gives its value: a String, a Boolean, a Double for any number,
	 * a DOM Node (Element, Document) for a DOM object, null for undefined, null or any other object.
	 * A script error is logged (like a page console error) and gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T executeJavaScript(String javaScript)
	{
		return (T) Fx.call(() -> {
			Object result;
			try
			{
				result = mPage.engine().executeScript(javaScript);
			}
			catch (JSException e)
			{
				log.warn("JavaScript error: " + e.getMessage() + " in: " + javaScript);
				return null;
			}
			if (result instanceof Number)
			{
				return ((Number) result).doubleValue();
			}
			if (result instanceof String || result instanceof Boolean)
			{
				// WebView reports an undefined result as the text "undefined", so a script whose
				// string value is that text also gives null.
				return "undefined".equals(result) ? null : result;
			}
			if (result instanceof org.w3c.dom.Node)
			{
				return Nodes.wrap(mPage, (org.w3c.dom.Node) result);
			}
			// JxBrowser would give a JsObject here.
			return null;
		});
	}
}
