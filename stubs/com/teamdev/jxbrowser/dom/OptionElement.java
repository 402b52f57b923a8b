// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;

import org.w3c.dom.html.HTMLOptionElement;

public final class OptionElement extends Element
{
	OptionElement(Page page, org.w3c.dom.Node node)
	{
		super(page, node);
	}

	private HTMLOptionElement option()
	{
		return (HTMLOptionElement) node;
	}

	public boolean isSelected()
	{
		return fx(() -> option().getSelected());
	}

	public void select()
	{
		Fx.run(() -> option().setSelected(true));
	}
}
