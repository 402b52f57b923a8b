/*
 * Pairs a tree of device configuration pages with a closeable tabbed pane of JPage editors,
 * synchronised through the PageManager's selected page. Selecting a tree node or switching tabs
 * sets the selected page. Each PAGE_SELECTED event then selects the matching tree node and opens
 * or focuses that page's tab. Open editors are cached in pagePanelMap, keyed by Page. Once the tab
 * count reaches maxNumPage, the oldest closeable tab is evicted. The tabbed pane is exposed
 * through its getter and is not added to this panel.
 */
package legacy.smart.swing.editdevice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import legacy.smart.hhr.configuration.Page;
import legacy.smart.hhr.device.PageManager;
import legacy.smart.swing.component.closetab.CloseableTabbedPane;
import legacy.smart.swing.component.closetab.CloseableTabbedPaneListener;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;

import org.apache.commons.lang.StringUtils;

public class JPageSelection extends JPanel {

    private PageManager pageManager;
    private JTree jTree;
    private DefaultTreeModel treeModel;
    private CloseableTabbedPane jTabbedPaneEditor;
    private Map pagePanelMap = new HashMap();
    private int maxNumPage = 5; //numero massimo di pagine EDITABILI contemporaneamente
    private Icon backgroundImage = null;

    public JPageSelection(PageManager manager) {
        super(new BorderLayout());
        pageManager = manager;
        // The device image is loaded only when its name is non-empty. It is shown below the tree.
        String image = pageManager.getDeviceManager().getDeviceId().getImage();
        if (StringUtils.isNotEmpty(image))
            backgroundImage = JUtil.getIcon(image);
        // Both init methods register their PAGE_SELECTED listeners before the root page is
        // selected. That selection therefore opens the root tab first, as the non-closable tab at
        // index 0, and selects the root node.
        initTree();
        initEditorPanel();
        pageManager.setPageSelected(pageManager.getPageRoot());
        add(jTree, "Center");
        setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // The background comes from an optional resource colour. When it is set, the image label
        // is made opaque with the same colour.
        Color color = ARes.getColor("UIColor_Tree.background");
        if (color != null)
            setBackground(color);
        if (backgroundImage != null) {
            JLabel jl = new JLabel(backgroundImage);
            jl.setBorder(BorderFactory.createEmptyBorder());
            if (color != null) {
                jl.setBackground(color);
                jl.setOpaque(true);
            }
            add(jl, "South");
        }

    }

    public PageManager getPageManager() {
        return pageManager;
    }

    private void initTree() {
        DefaultMutableTreeNode rootNode = populateTree();
        treeModel = new DefaultTreeModel(rootNode);
        jTree = new JTree();
        jTree.setShowsRootHandles(true);
        ToolTipManager.sharedInstance().registerComponent(jTree);
        jTree.setModel(treeModel);
        jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // A null selection clears the tree selection. Any other page selects and reveals its node.
        pageManager.addPropertyChangeListener("PAGE_SELECTED", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    Page page = pageManager.getPageSelected();
                    if (page == null) {
                        jTree.setSelectionPath(null);
                        return;
                    }
                    searchAndExpand(page);
                }
            }
);
        jTree.addTreeSelectionListener(new TreeSelectionListener() {

                public void valueChanged(TreeSelectionEvent evt) {
                    // Null when the tree selection has just been cleared, which leaves the manager
                    // untouched.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree.getLastSelectedPathComponent();
                    if (node == null)
                        return;
                    // The cast holds because populateTree creates nodes only from Page objects.
                    Page page = (Page) node.getUserObject();
                    pageManager.setPageSelected(page);
                }
            }
);
    }

    private void initEditorPanel() {
        jTabbedPaneEditor = new CloseableTabbedPane();
        // Only JPage tabs can be closed. A closing JPage is dropped from the cache and the
        // listener returns true, while any other component returns false.
        getJTabbedPaneEditor().addCloseableTabbedPaneListener(new CloseableTabbedPaneListener() {
                public boolean closeTab(int tabIndexToClose) {
                    Object selection = getJTabbedPaneEditor().getComponent(tabIndexToClose);
                    if (selection instanceof JPage) {
                        JPage jpPage = (JPage) selection;
                        removePagePanel(jpPage);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
);
        getJTabbedPaneEditor().addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent evt) {
                    Object selection = getJTabbedPaneEditor().getSelectedComponent();
                    if (selection instanceof JPage) {
                        JPage jpPage = (JPage) selection;
                        pageManager.setPageSelected(jpPage.getPage());
                    }
                }
            }
);

        // Opens or focuses the tab of each non-null selected page. Clearing the tree on null is
        // left to the tree listener.
        pageManager.addPropertyChangeListener("PAGE_SELECTED", new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    Page page = pageManager.getPageSelected();
                    if (page == null)
                        return;
                    viewPagePanel(page);
                }
            }
);
    }


    private void removePagePanel(JPage pagePanel) {
        if (pagePanel == null)
            return;
        pagePanelMap.remove(pagePanel.getPage());
        // Closing the last cached page sets the selection to null, which in turn clears the tree
        // selection.
        if (pagePanelMap.isEmpty()) {
            pageManager.setPageSelected(null);
        }
    }

    private void viewPagePanel(Page page) {
        JPage pagePanel = (JPage) pagePanelMap.get(page);
        if (pagePanel == null) {
            // Index 0 holds the non-closable root tab, so index 1 is the oldest closeable tab. For
            // example, with tabs root, A, B, C and D (count 5), opening E evicts A from both the
            // cache and the pane before E is added.
            if (getJTabbedPaneEditor().getComponentCount() >= maxNumPage) {
                JPage o = (JPage) getJTabbedPaneEditor().getComponentAt(1);
                removePagePanel(o);
                getJTabbedPaneEditor().remove(o);
            }
            pagePanel = new JPage(page, pageManager.getDeviceManager());
            // The root page gets a tab that cannot be closed, which keeps index 0 stable for
            // eviction.
            if (page.equals(pageManager.getPageRoot()))
                getJTabbedPaneEditor().addTabNonClosable(page.toString(), null, pagePanel);
            else
                getJTabbedPaneEditor().addTab(page.toString(), pagePanel);
            pagePanelMap.put(page, pagePanel);
        }
        getJTabbedPaneEditor().setSelectedComponent(pagePanel);
        searchAndExpand(pagePanel.getPage());


    }

    /**
     * Does nothing when no node holds an equal user object. Otherwise it scrolls the first match
     * into view and selects it.
     */
    public void searchAndExpand(Object object) {
        TreeNode[] path = search((DefaultMutableTreeNode) treeModel.getRoot(), object);
        if (path != null) {
            TreePath treePath = new TreePath(path);
            jTree.scrollPathToVisible(treePath);
            jTree.setSelectionPath(treePath);
        }
    }

    /**
     * Searches depth-first in pre-order, comparing user objects with equals. It stops at the first
     * match and returns that node's path from the root, or null if nothing matches.
     */
    private TreeNode[] search(DefaultMutableTreeNode node, Object object) {
        TreeNode[] path = null;
        if (node.getUserObject().equals(object)) {
            path = treeModel.getPathToRoot(node);
        } else {
            int i = 0;
            for (int n = treeModel.getChildCount(node); i < n && path == null; i++) {
                path = search((DefaultMutableTreeNode) treeModel.getChild(node, i), object);
            }
        }
        return path;
    }


    public void expandAll(JTree tree, boolean expand) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        expandAll(tree, new TreePath(root), expand);
    }

    /**
     * Recurses into every child before acting on the parent, so the deepest nodes are expanded or
     * collapsed first.
     */
    private void expandAll(JTree tree, TreePath parent, boolean expand) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, expand);
            }
        }
        if (expand)
            tree.expandPath(parent);
        else
            tree.collapsePath(parent);
    }

    /**
     * The root node holds the root page. Each child page, and recursively its own children,
     * becomes a node that allows children.
     */
    private DefaultMutableTreeNode populateTree() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(pageManager.getPageRoot(), true);
        for (Iterator it = pageManager.getPageRoot().pages.iterator(); it.hasNext();) {
            Page page = (Page) it.next();
            populateNode(page, rootNode);
        }
        return rootNode;
    }

    private void populateNode(Page page, DefaultMutableTreeNode nodeParent) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(page, true);
        nodeParent.add(node);
        for (Iterator it = page.pages.iterator(); it.hasNext();) {
            Page pageChild = (Page) it.next();
            populateNode(pageChild, node);
        }
    }

    public CloseableTabbedPane getJTabbedPaneEditor() {
        return jTabbedPaneEditor;
    }

}
