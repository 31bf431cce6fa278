/*
 * Tests UpdateOpHelper in two uses: as a list of numbered update ops that reports its work to a
 * recording RecyclerView, and as a checked builder of okhttp Requests. ops() makes a helper whose
 * store holds the given ops, with an empty method list, a pool of 30 and a handler over the shared
 * recyclerView, and op() fills an op's type, start and count. The op tests check recyclerView.log,
 * the calls the helper made, in order. The request test checks which arguments are refused and
 * that each built Request keeps the state it was built from.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;

public class UpdateOpHelperTest {
  private final RecyclerView recyclerView = new RecyclerView();

  private UpdateOpHelper ops(d0.a_2... stored) {
    UpdateOpHelper helper = new UpdateOpHelper(0);
    // The store is a new mutable list, so addOp can append to it.
    helper.store = new ArrayList<>(List.of(stored));
    helper.method = new ArrayList<>();
    helper.target = new Pools.SimplePool(30);
    helper.handler = new d0.x_2(recyclerView);
    return helper;
  }

  private static d0.a_2 op(int type, int start, int count) {
    d0.a_2 op = new d0.a_2();
    op.a = type;
    op.b = start;
    op.c = count;
    return op;
  }

  @Test
  public void opRoleTranslatesPositionsThroughStoredOps() {
    UpdateOpHelper helper = ops();
    // Each addOp also reports the op to recyclerView, which the log at the next assertion shows.
    helper.addOp(op(1, 2, 3));
    helper.addOp(op(2, 0, 1));
    assertEquals(List.of("add 2 3", "remove 0 1"), recyclerView.log);
    assertTrue(recyclerView.mItemsAddedOrRemoved);
    // Items added at 2..4 sit at 1..3 once item 0 is removed.
    assertTrue(helper.hasUpdateAt(3));
    assertFalse(helper.hasUpdateAt(4));
    // Position 5 becomes 8 after the three items added at 2, then 7 after the item removed at 0.
    assertEquals(7, helper.findPositionOffset(5, 0));
    // Position 3 falls inside the removed range 2..3, so it has no position and maps to -1.
    assertEquals(-1, ops(op(2, 2, 2)).findPositionOffset(3, 0));
    assertEquals(2, ops(op(8, 1, 4)).findPositionOffset(3, 0));
    // Position 6 lies past the three items added at 2, so it goes back by three to 3.
    assertEquals(3, ops(op(1, 2, 3)).updatePositionAfterOps(6, 4));
    // addOp refuses type 3.
    assertThrows(IllegalArgumentException.class, () -> ops().addOp(op(3, 0, 1)));
  }

  @Test
  public void opRoleSplitsRemovesAndUpdatesIntoRuns() {
    // Items 5, 6, 7 now were 5, 6, 9 before two items at 7 went.
    ops(op(2, 7, 2)).dispatchSplit(op(4, 5, 3));
    // Each run is dispatched and then applied: 5..6 keep their positions, but the run from 9 is
    // applied at 7, where it now sits.
    assertEquals(List.of("dispatch up,s:5c:2", "update 5 2", "dispatch up,s:9c:1", "update 7 1"), recyclerView.log);
    recyclerView.log.clear();
    // Positions 0 and 2 form separate runs, and both are applied at 0 in pre-layout because the
    // first removal shifts the second down.
    ops(op(2, 1, 2)).dispatchSplit(op(2, 0, 2));
    assertEquals(List.of("dispatch rm,s:0c:1", "remove 0 1 pre-layout", "dispatch rm,s:2c:1", "remove 0 1 pre-layout"), recyclerView.log);
    // dispatchSplit refuses type 1.
    assertThrows(IllegalArgumentException.class, () -> ops().dispatchSplit(op(1, 0, 1)));
  }

  @Test
  public void requestRoleBuildsCheckedRequests() {
    UpdateOpHelper request = new UpdateOpHelper();
    // build needs a target first.
    assertThrows(IllegalStateException.class, request::build);
    request.target = HttpUrl.get("https://example.test/notes");
    RequestBody body = RequestBody.create("{}".getBytes(StandardCharsets.UTF_8), MediaType.get("application/json"));
    // GET may not carry a body, POST must carry one, and an empty method is refused.
    assertThrows(IllegalArgumentException.class, () -> request.setMethod("GET", body));
    assertThrows(IllegalArgumentException.class, () -> request.setMethod("POST", null));
    assertThrows(IllegalArgumentException.class, () -> request.setMethod("", null));
    // A header name with a space and a value with a line break are both refused.
    assertThrows(IllegalArgumentException.class, () -> request.addHeader("Bad Name", "x"));
    assertThrows(IllegalArgumentException.class, () -> request.addHeader("X-Note", "line\nbreak"));
    request.addHeader("X-Note", "1");
    Request first = request.build();
    request.addHeader("X-Note", "2");
    request.setMethod("POST", body);
    Request second = request.build();
    // The first request keeps "1" after later changes, and the second has only "2", so adding a
    // header again replaces its value.
    assertEquals(List.of("1"), first.headers("X-Note"));
    assertEquals("GET", first.method());
    assertEquals(List.of("2"), second.headers("X-Note"));
    assertEquals("POST", second.method());
  }
}
