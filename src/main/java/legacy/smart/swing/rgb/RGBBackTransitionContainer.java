package legacy.smart.swing.rgb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds backward transitions between pattern nodes. Each transition is also registered on both its
 * end nodes, so the container and the node references must change together.
 */
class RGBBackTransitionContainer {
  private ArrayList<RGBPatternTransition> m_Container = new ArrayList<RGBPatternTransition>();

  public RGBBackTransitionContainer() {}

  public Iterator<RGBPatternTransition> getIterator() {
    return m_Container.iterator();
  }

  /**
   * Delete all transitions and rebuild them, starting from the first node of the chain that
   * contains the given node.
   */
  public boolean rebuildRelatedTransitions(RGBPatternNode node) {
    if (node == null) {
      return false;
    }

    // Delete all transitions firstly
    m_Container.clear();
    // Walks to the head of the chain, so the whole chain is rebuilt whichever node is passed.
    RGBPatternNode previousNode = node.getPreviousNode();
    while (previousNode != null) {
      node = previousNode;
      previousNode = node.getPreviousNode();
    }
    while (node != null) {
      // Nodes are handled in chain order. Each new transition is checked only against those
      // already added for earlier nodes, so when two transitions cross, the earlier node's
      // transition wins.
      node.clearReferenceTransitions();
      updateRelatedTransitions(node);
      node = node.getNextNode();
    }

    return true;
  }

  /**
   * @param node The node whose transition to its back node is refreshed
   */
  public void updateRelatedTransitions(RGBPatternNode node) {
    // Delete obsolete transitions related to current node
    deleteTransitionFromNode(node);
    // Add the transition to its back node if possible
    addTransition(node, node.getBackNode());
  }

  /**
   * Returns the nodes, from firstExistNode along the next links, that fromNode may transition to.
   * Returns null when fromNode is null, and an empty list when none qualify.
   */
  public List getDestinationNodes(RGBPatternNode fromNode, RGBPatternNode firstExistNode) {
    if (fromNode == null) {
      return null;
    }

    List nodeList = new ArrayList();
    RGBPatternNode nextNode = firstExistNode;
    while (nextNode != null) {

      if (checkTransition(fromNode.getID(), nextNode.getID())) {
        nodeList.add(nextNode);
      }
      nextNode = nextNode.getNextNode();
    }

    return nodeList;
  }

  /**
   * @param fromNode1 The ID of FROM node in the transition waited to be checked
   * @param toNode1 The ID of TO node in the transition waited to be checked
   * @param fromNode2 The ID of FROM node in the existing transition
   * @param toNode2 The ID of TO node in the existing transition
   * @return TRUE if transitions overrided, FALSE if not
   */
  private boolean isOverridedTransition(
      int fromNode1, int toNode1, int fromNode2, int toNode2) {
    // True when the two backward spans interleave. For example, {5,2} and {7,3}: 2 < 3 < 5 < 7.
    // Nested spans ({7,2} with {5,3}), disjoint spans and spans sharing an endpoint are not
    // conflicts.
    if ((toNode1 < toNode2 && toNode2 < fromNode1 && fromNode1 < fromNode2)
        || (toNode2 < toNode1 && toNode1 < fromNode2 && fromNode2 < fromNode1)) {
      System.out.println(
          "Overrided transition: {"
              + fromNode1
              + ","
              + toNode1
              + "} - {"
              + fromNode2
              + ","
              + toNode2
              + "}");
      return true;
    }

    return false;
  }

  /**
   * @return TRUE if there is a transition from given fromNodeID to given toNodeID can be added
   */
  public boolean checkTransition(int fromNodeID, int toNodeID) {
    // Only backward transitions are allowed. A node to itself, or to a higher ID, is rejected.
    if (fromNodeID <= toNodeID) {
      return false;
    }

    Iterator i = m_Container.iterator();
    while (i.hasNext()) {
      RGBPatternTransition trans = (RGBPatternTransition) i.next();
      if (isOverridedTransition(
          fromNodeID,
          toNodeID,
          trans.getFromNode().getID(),
          trans.getToNode().getID())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Check constraint firstly if there is transition can be add from given node to its back-nodes
   *
   * @return TRUE if transition can be added or already exists. Otherwise false.
   */
  private boolean addTransition(RGBPatternNode fromNode, RGBPatternNode toNode) {
    // A node with a loopback count of 0 gets no transition.
    if (fromNode == null
        || toNode == null
        || fromNode.getLoopbackNum() == 0) {
      return false;
    }

    Iterator i = m_Container.iterator();
    while (i.hasNext()) {
      RGBPatternTransition trans = (RGBPatternTransition) i.next();
      if (isOverridedTransition(
          fromNode.getID(),
          toNode.getID(),
          trans.getFromNode().getID(),
          trans.getToNode().getID())) {
        return false;
      }
      // Check if the same transition already exists
      if (fromNode.getID() == trans.getFromNode().getID()
          && toNode.getID() == trans.getToNode().getID()) {
        // An identical existing transition counts as success, and no duplicate is added.
        return true;
      }
    }

    // if this transition can be joined
    // Create a new pattern transition between the two nodes
    RGBPatternTransition transition = new RGBPatternTransition(fromNode, toNode);
    // Both end nodes keep a reference. deleteTransitionFromNode removes it from both.
    fromNode.addReferenceTransition(transition);
    toNode.addReferenceTransition(transition);
    m_Container.add(transition);

    return true;
  }

  /**
   * Delete transitions from one nodes
   *
   * @param node One which transitions waited to be removed
   */
  private void deleteTransitionFromNode(RGBPatternNode node) {
    // Only transitions starting at node are removed. Those ending at it stay.
    ArrayList tmpList = new ArrayList();

    // Clear node's reference transitions and its all back nodes
    // NOTE: can't delete 'trans' in this loop clause, otherwise 'i' corrupted
    Iterator i = m_Container.iterator();
    while (i.hasNext()) {
      RGBPatternTransition trans = (RGBPatternTransition) i.next();
      // Matches by identity, not by ID.
      if (trans.getFromNode() == node) {
        trans.getFromNode().removeReferenceTransition(trans);
        trans.getToNode().removeReferenceTransition(trans);
        tmpList.add(trans);
      }
    }
    // Remove transitions from this node
    Iterator itp = tmpList.iterator();
    while (itp.hasNext()) {
      RGBPatternTransition itt = (RGBPatternTransition) itp.next();
      m_Container.remove(itt);
    }
  }
}
