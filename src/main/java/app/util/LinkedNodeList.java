/*
 * Keeps an intrusive doubly linked list: each element is itself a Node carrying its own prev and
 * next links, so adding and removing a known node take constant time with no search. Since a node
 * holds a single pair of links, it can sit in only one list at a time.
 */
package app.util;

public class LinkedNodeList <T extends LinkedNodeList.Node>
{
  protected Node head = null;
  protected Node tail = null;
  protected int count = 0;
  
  /**
   * Appends at the tail and overwrites the node's own links, so a node must not already be in a
   * list.
   */
  public void add (Node node)
  {
    if (head == null)
    {
      head = node;
      tail = node;
      node.prev = null;
      node.next = null;
    }
    else
    {
      tail.next = node;
      node.prev = tail;
      node.next = null;
      tail = node;
    }
    count++;
  }
  
  /**
   * Drops only the list's references; the nodes keep their old prev and next links.
   */
  public void clear ()
  {
    head = null;
    tail = null;
    count = 0;
  }
  
  public T getFirst ()
  {
    return (T)head;
  }
  
  public T getLast ()
  {
    return (T)tail;
  }
  
  public boolean isEmpty ()
  {
    return head == null;
  }
  
  /**
   * Unlinks in place by patching the neighbours, or head and tail when the node sits at an end.
   */
  public void remove (Node node)
  {
    if (node.prev == null)
    {
      head = node.next;
    }
    else
    {
      node.prev.next = node.next;
    }
    
    if (node.next == null)
    {
      tail = node.prev;
    }
    else
    {
      node.next.prev = node.prev;
    }
    count--;
  }
  
  public int size ()
  {
    return count;
  }
  
  public static class Node
  {
    public Node next;
    public Node prev;
  }
}
