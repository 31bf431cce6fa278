/*
 * Checks small library pieces under Robolectric: removal, iteration, equality and printing of a
 * LinkedMap built by hand, copying and hex printing of BytesValue, the slash rule of RoutePath,
 * the no-proxy answer of DirectProxySelector, and the handler and singleton from the concurrent
 * package. The two helpers build maps and drain iterators for the LinkedMap tests; each test
 * stands alone and shares no state.
 */
package parts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import bytes.BytesValue;
import collections.LinkedMap;
import collections.Node;
import concurrent.HandlerExecutor;
import concurrent.SingletonHolder;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import net.RoutePath;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import proxy.DirectProxySelector;
import routing.RouteConfig;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
  /**
   * Links each key onto the tail directly, so head, tail, prev/next and size are set by hand
   * rather than through any insertion method; keys keep their argument order and each value is "v"
   * plus the key, so map(1, 2) holds 1="v1", 2="v2".
   */
  private static LinkedMap map(Object... keys) {
    LinkedMap map = new LinkedMap();
    for (Object key : keys) {
      Node node = new Node(key, "v" + key);
      node.prev = map.tail;
      if (map.tail == null) map.head = node;
      else map.tail.next = node;
      map.tail = node;
      map.size++;
    }
    return map;
  }

  /**
   * Drains an iterator and returns the keys it still yields, so a test can see where an iterator
   * stands after the map changed under it.
   */
  private static List<Object> rest(Iterator it) {
    List<Object> keys = new ArrayList<>();
    while (it.hasNext()) keys.add(((Node) it.next()).key);
    return keys;
  }

  @Test
  public void linkedMapFindsRemovesAndPrintsByKey() {
    LinkedMap map = map("a", "b", "c");
    assertEquals("vb", map.remove("b"));
    assertNull(map.remove("zz"));
    assertEquals(2, map.size);
    assertEquals("[a=va, c=vc]", map.toString());
  }

  @Test
  public void openIteratorSurvivesRemovalAtHeadMiddleTailAndOnlyNode() {
    LinkedMap map = map(1, 2, 3, 4);
    Iterator it = map.iterator();
    it.next();
    // The iterator has yielded 1, so after these two removals it must go on at 3 without reaching
    // the removed nodes.
    map.remove(2); // the node the iterator would yield next
    map.remove(1); // head, already yielded
    assertEquals(List.of(3, 4), rest(map.iterator()));
    Iterator tailWalk = map.iterator();
    // This iterator was made when 3 and 4 remained; removing 4 must end it after 3.
    map.remove(4); // tail, the iterator's end
    assertEquals(List.of(3), rest(tailWalk));
    assertEquals(List.of(3), rest(it));
    LinkedMap one = map("x");
    Iterator only = one.iterator();
    one.remove("x");
    // Removing the only node must leave the map empty at both ends and stop an iterator made
    // before the removal.
    assertTrue(!only.hasNext() && one.head == null && one.tail == null);
  }

  @Test
  public void equalityGoesByContents() {
    assertEquals(map("a", "b"), map("a", "b"));
    // The same keys in another order hash alike, yet the next line requires them unequal, so
    // hashing ignores order while equality does not.
    assertEquals(map("a", "b").hashCode(), map("b", "a").hashCode());
    assertNotEquals(map("a", "b"), map("b", "a"));
    assertNotEquals(map("a"), map("a", "b"));
    byte[] raw = {1, 2, -1};
    BytesValue value = new BytesValue(raw, 3);
    // Changing the caller's array after construction must not reach value.data, so the constructor
    // has to copy the bytes.
    raw[0] = 9;
    assertArrayEquals(new byte[] {1, 2, -1}, value.data);
    assertEquals(BytesValue.wrap(new byte[] {1, 2, -1}), value);
    assertEquals(BytesValue.wrap(new byte[] {1, 2, -1}).hashCode(), value.hashCode());
    assertNotEquals(BytesValue.wrap(new byte[] {1, 2}), value);
    // Bytes print as lowercase two-digit hex, so -1 shows as ff.
    assertEquals("Bytes(0102ff)", value.toString());
  }

  @Test
  public void routePathNeedsLeadingAndTrailingSlash() {
    RoutePath path = new RoutePath("https://example.test", "/api/", new RouteConfig());
    assertTrue(path.absolute);
    // "/" alone passes because it both starts and ends with a slash.
    assertEquals("/", new RoutePath("b", "/", null).path);
    // Each of the next three lines breaks the rule once: empty, no leading slash, no trailing
    // slash.
    assertThrows(IllegalArgumentException.class, () -> new RoutePath("b", "", null));
    assertThrows(IllegalArgumentException.class, () -> new RoutePath("b", "api/", null));
    assertThrows(IllegalArgumentException.class, () -> new RoutePath("b", "/api", null));
  }

  @Test
  public void directProxySelectorAnswersNoProxy() {
    assertEquals(Collections.singletonList(Proxy.NO_PROXY), DirectProxySelector.INSTANCE.select(URI.create("ftp://h/")));
    // A null URI is refused with IllegalArgumentException rather than answered.
    assertThrows(IllegalArgumentException.class, () -> DirectProxySelector.INSTANCE.select(null));
  }

  @Test
  public void handlersAreAsyncOnTheGivenLooperAndTheHolderIsShared() {
    // The paused main looper holds the message, so its flag can be read before dispatch.
    Handler handler = HandlerExecutor.createHandler(Looper.getMainLooper());
    assertSame(Looper.getMainLooper(), handler.getLooper());
    Message message = handler.obtainMessage();
    handler.sendMessage(message);
    // createHandler must give a handler whose sent messages are marked asynchronous.
    assertTrue(message.isAsynchronous());
    // Repeated calls must give the same holder, and that holder the same executor.
    assertSame(SingletonHolder.getInstance(), SingletonHolder.getInstance());
    assertSame(SingletonHolder.getInstance().executor, SingletonHolder.getInstance().executor);
  }
}
