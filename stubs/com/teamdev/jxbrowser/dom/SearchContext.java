// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom;

import java.util.List;
import java.util.Optional;

/**
 * Finds elements below a node (a document: all its elements). A class-name argument may hold several
 * names separated by spaces; an element matches when it has all of them.
 */
public interface SearchContext
{
	Optional<Element> findElementById(String id);

	List<Element> findElementsById(String id);

	Optional<Element> findElementByTagName(String tagName);

	List<Element> findElementsByTagName(String tagName);

	Optional<Element> findElementByClassName(String className);

	List<Element> findElementsByClassName(String className);
}
