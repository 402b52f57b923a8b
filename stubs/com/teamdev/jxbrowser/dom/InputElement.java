// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;

import org.w3c.dom.html.HTMLInputElement;

/** An input element: value() is the live value, check()/uncheck() change the state without events. */
public final class InputElement extends Element
{
	InputElement(Page page, org.w3c.dom.Node node)
	{
		super(page, node);
	}

	private HTMLInputElement input()
	{
		return (HTMLInputElement) node;
	}

	public String value()
	{
		return fx(() -> {
			String value = input().getValue();
			return value == null ? "" : value;
		});
	}

	public void value(String value)
	{
		Fx.run(() -> input().setValue(value));
	}

	public boolean isChecked()
	{
		return fx(() -> input().getChecked());
	}

	public void check()
	{
		Fx.run(() -> input().setChecked(true));
	}

	public void uncheck()
	{
		Fx.run(() -> input().setChecked(false));
	}

	public boolean isCheckbox()
	{
		return fx(() -> "checkbox".equalsIgnoreCase(input().getType()));
	}
}
