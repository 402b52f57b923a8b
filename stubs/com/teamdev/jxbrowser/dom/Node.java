// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventTarget;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import netscape.javascript.JSObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;

/**
 * A node of a page's DOM. Every call runs on the JavaFX thread and waits there, so it may come from
 * any thread, including the project's own listeners.
 */
public class Node implements EventTarget, SearchContext
{
	final Page page;
	final org.w3c.dom.Node node;

	Node(Page page, org.w3c.dom.Node node)
	{
		this.page = page;
		this.node = node;
	}

	static <T> T fx(Callable<T> task)
	{
		return Fx.call(task);
	}

	JSObject js()
	{
		return (JSObject) node;
	}

	/** Path of lower-case tag names from the root, with a position where a tag repeats: /html/body/div[2]/input. */
	public String xPath()
	{
		return fx(() -> {
			StringBuilder path = new StringBuilder();
			for (org.w3c.dom.Node n = node; n != null && n.getNodeType() != org.w3c.dom.Node.DOCUMENT_NODE; n = n.getParentNode())
			{
				String name = n.getNodeType() == org.w3c.dom.Node.TEXT_NODE ? "text()" : n.getNodeName().toLowerCase();
				int index = 0;
				int count = 0;
				org.w3c.dom.Node parent = n.getParentNode();
				NodeList siblings = parent == null ? null : parent.getChildNodes();
				for (int i = 0; siblings != null && i < siblings.getLength(); i++)
				{
					org.w3c.dom.Node sibling = siblings.item(i);
					if (sibling.getNodeType() == n.getNodeType() && sibling.getNodeName().equalsIgnoreCase(n.getNodeName()))
					{
						count++;
						if (sibling.equals(n))
						{
							index = count;
						}
					}
				}
				path.insert(0, count > 1 ? "/" + name + "[" + index + "]" : "/" + name);
			}
			return path.length() == 0 ? "/" : path.toString();
		});
	}

	/** The child nodes as they are now; later changes to the DOM do not alter the list. */
	public List<Node> children()
	{
		return fx(() -> {
			List<Node> children = new ArrayList<>();
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				children.add(Nodes.wrap(page, list.item(i)));
			}
			return children;
		});
	}

	public boolean appendChild(Node child)
	{
		return change(() -> node.appendChild(child.node));
	}

	/** False, and nothing changes, when the node is not a direct child. */
	public boolean removeChild(Node child)
	{
		return fx(() -> node.isSameNode(child.node.getParentNode()) && change(() -> node.removeChild(child.node)));
	}

	public boolean replaceChild(Node newChild, Node oldChild)
	{
		return change(() -> node.replaceChild(newChild.node, oldChild.node));
	}

	public boolean insertChild(Node newChild, Node beforeNode)
	{
		return change(() -> node.insertBefore(newChild.node, beforeNode.node));
	}

	private static boolean change(Runnable domChange)
	{
		return fx(() -> {
			try
			{
				domChange.run();
				return true;
			}
			catch (DOMException e)
			{
				return false;
			}
		});
	}

	public Optional<Node> parent()
	{
		return fx(() -> Optional.ofNullable(Nodes.wrap(page, node.getParentNode())));
	}

	public Optional<Node> previousSibling()
	{
		return fx(() -> Optional.ofNullable(Nodes.wrap(page, node.getPreviousSibling())));
	}

	public Optional<Node> nextSibling()
	{
		return fx(() -> Optional.ofNullable(Nodes.wrap(page, node.getNextSibling())));
	}

	/** Clicks as a user would: the page's handlers and the listeners get a click event. */
	public void click()
	{
		Fx.run(() -> js().call("click"));
	}

	public String textContent()
	{
		return fx(() -> {
			String text = node.getTextContent();
			return text == null ? "" : text;
		});
	}

	public void textContent(String text)
	{
		Fx.run(() -> node.setTextContent(text));
	}

	@Override
	public void addEventListener(EventType eventType, Observer<Event> listener, boolean useCapture)
	{
		Fx.run(() -> listeners(eventType, useCapture, true).add(listener));
	}

	@Override
	public List<Observer<Event>> eventListeners(EventType eventType, boolean useCapture)
	{
		return fx(() -> {
			List<Observer<Event>> listeners = listeners(eventType, useCapture, false);
			return listeners == null ? new ArrayList<>() : new ArrayList<>(listeners);
		});
	}

	/** JavaFX thread. One DOM listener per node, type and phase hands each event to the observers. */
	private List<Observer<Event>> listeners(EventType eventType, boolean useCapture, boolean create)
	{
		String key = eventType + "/" + useCapture;
		Map<String, List<Observer<Event>>> byType = page.domListeners.get(node);
		List<Observer<Event>> observers = byType == null ? null : byType.get(key);
		if (observers == null && create)
		{
			List<Observer<Event>> added = new CopyOnWriteArrayList<>();
			((org.w3c.dom.events.EventTarget) node).addEventListener(domName(eventType), domEvent -> {
				Event event = new Event();
				for (Observer<Event> observer : added)
				{
					page.dispatch(() -> observer.on(event));
				}
			}, useCapture);
			page.domListeners.computeIfAbsent(node, n -> new HashMap<>()).put(key, added);
			observers = added;
		}
		return observers;
	}

	private static String domName(EventType eventType)
	{
		switch (eventType)
		{
		case CLICK:
			return "click";
		case CHANGE:
			return "change";
		// Every event type other than click and change is bound to the DOM mouseup event, unlike
		// JxBrowser, which listens for the event that each type names.
		default:
			return "mouseup";
		}
	}

	@Override
	public Optional<Element> findElementById(String id)
	{
		return first(find(e -> id.equals(e.getAttribute("id")), true));
	}

	@Override
	public List<Element> findElementsById(String id)
	{
		return find(e -> id.equals(e.getAttribute("id")), false);
	}

	@Override
	public Optional<Element> findElementByTagName(String tagName)
	{
		return first(find(e -> e.getNodeName().equalsIgnoreCase(tagName), true));
	}

	@Override
	public List<Element> findElementsByTagName(String tagName)
	{
		return find(e -> e.getNodeName().equalsIgnoreCase(tagName), false);
	}

	@Override
	public Optional<Element> findElementByClassName(String className)
	{
		return first(find(hasClasses(className), true));
	}

	@Override
	public List<Element> findElementsByClassName(String className)
	{
		return find(hasClasses(className), false);
	}

	private static Predicate<org.w3c.dom.Element> hasClasses(String className)
	{
		List<String> wanted = Arrays.asList(className.trim().split("\\s+"));
		return e -> {
			String classes = e.getAttribute("class");
			return classes != null && Arrays.asList(classes.trim().split("\\s+")).containsAll(wanted);
		};
	}

	private static Optional<Element> first(List<Element> found)
	{
		return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
	}

	/** Elements below this node (all elements of a document) in document order. */
	private List<Element> find(Predicate<org.w3c.dom.Element> test, boolean firstOnly)
	{
		return fx(() -> {
			List<Element> found = new ArrayList<>();
			NodeList all;
			if (node instanceof org.w3c.dom.Document)
			{
				all = ((org.w3c.dom.Document) node).getElementsByTagName("*");
			}
			else if (node instanceof org.w3c.dom.Element)
			{
				all = ((org.w3c.dom.Element) node).getElementsByTagName("*");
			}
			else
			{
				return found;
			}
			for (int i = 0; i < all.getLength() && !(firstOnly && !found.isEmpty()); i++)
			{
				org.w3c.dom.Element element = (org.w3c.dom.Element) all.item(i);
				if (test.test(element))
				{
					found.add((Element) Nodes.wrap(page, element));
				}
			}
			return found;
		});
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Node && node.equals(((Node) other).node);
	}

	@Override
	public int hashCode()
	{
		return node.hashCode();
	}
}
