// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLSelectElement;

public final class SelectElement extends Element
{
	SelectElement(Page page, org.w3c.dom.Node node)
	{
		super(page, node);
	}

	private HTMLSelectElement htmlSelect()
	{
		return (HTMLSelectElement) node;
	}

	/** The options as they are now. */
	public List<OptionElement> options()
	{
		return fx(() -> {
			List<OptionElement> options = new ArrayList<>();
			// Read by tag: the WebView's options collection lacks its native item lookup.
			NodeList list = htmlSelect().getElementsByTagName("option");
			for (int i = 0; i < list.getLength(); i++)
			{
				options.add((OptionElement) Nodes.wrap(page, list.item(i)));
			}
			return options;
		});
	}

	/** Selects the option with this value. */
	public void value(String value)
	{
		Fx.run(() -> htmlSelect().setValue(value));
	}
}
