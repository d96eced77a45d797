/**
 * Holds a first-in first-out queue of nodes whose links live in the nodes themselves, so a node
 * can sit in only one queue at a time. `add` pushes at the head and `remove` takes from the tail.
 * Items therefore leave in the order they were added, with `remove` returning null when the queue
 * is empty. Every method locks the queue instance.
 */
public class NodeQueue {

    private Node head = null;
    private Node tail = null;

    public synchronized boolean isEmpty() {
        return head == null;
    }

    /**
     * Counts by walking the whole chain, so the cost grows with the queue length.
     */
    public synchronized int size() {
        if (isEmpty()) {
            return 0;
        }
        int p = 0;
        Node n = head;
        while (n != null) {
            n = n.next;
            p++;
        }
        return p;
    }

    public synchronized void add(Node obj) {
        if (head == null) {
            head = obj;
            head.next = null;
            head.prev = null;
            tail = head;
        } else {
            obj.next = head;
            head.prev = obj;
            obj.prev = null;
            head = obj;
        }
    }

    public synchronized Node remove() {
        Node obj = tail;
        if (obj != null) {
            if (tail == head) {
                head = null;
                tail = null;
            } else {
                // With two or more nodes the tail's predecessor becomes the new tail and its
                // forward link is cut.
                tail = obj.prev;
                tail.next = null;
                obj.prev = null;
            }
        }
        return obj;
    }

    public static class Node {
        private Node prev;
        private Node next;
    }
}
