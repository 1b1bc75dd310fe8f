/*
 * Robolectric unit tests that each build one small component of the package directly, drive it by
 * hand and assert on what comes out. The components covered are coroutine context and dispatch, a
 * streaming inflater, collection views, menu adapters, a parcelable item, view properties, a
 * file-writing task and a completion handler. The tests share no state and need no order. Those
 * that touch views, activities or parcels rely on the Robolectric runner to supply an application
 * and the Android classes.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.renvaro.app.u183.R;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CancellationException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void contextLookupMinusPlusAndEquality() {
        // A null parent gives a standalone job that the test can cancel on its own.
        Job job = JobKt.Job(null);
        CoroutineName name = new CoroutineName("name");
        // Each element is found by its own key. Removing a present key leaves the other element
        // itself, not a one-element wrapper. Removing an absent key returns the very same context
        // object.
        CoroutineContext ctx = new CombinedContext(job, name);
        assertSame(job, ctx.get(Job.Key));
        assertSame(name, ctx.get(CoroutineName.Key));
        assertSame(name, ctx.minusKey(Job.Key));
        assertSame(ctx, ctx.minusKey(ContinuationInterceptor.Key));
        // Equality and hashCode ignore the order in which the two elements were combined.
        assertEquals(ctx, new CombinedContext(name, job));
        assertEquals(ctx.hashCode(), new CombinedContext(name, job).hashCode());
        // Adding a CoroutineName replaces the existing name element. A different name therefore
        // changes the context, while an equal name gives a context equal to the original.
        assertNotEquals(ctx, ctx.plus(new CoroutineName("other")));
        assertEquals(ctx, ctx.plus(new CoroutineName("name")));
        // The string form lists the elements in brackets and ends with the name element, as in
        // "[..., CoroutineName(name)]".
        assertTrue(ctx.toString().endsWith(", CoroutineName(name)]"));
    }

    @Test
    public void dispatchedTaskResumesOrFailsWithTheJobsCause() {
        Job job = JobKt.Job(null);
        CoroutineContext ctx = new CombinedContext(job, new CoroutineName("ctx"));
        List<Object> results = new ArrayList<>();
        List<Object> cancelled = new ArrayList<>();
        // The delegate records each result together with the current thread name. The expected
        // value at the first check shows that the name carries " @" plus the context while
        // resumeWith runs, and the last assertion shows the name is restored afterwards.
        DispatchedContinuation<Object> cont = new DispatchedContinuation<>(new TaskContinuation<Object>() {
            public CoroutineContext getContext() { return ctx; }
            public void resumeWith(Object r) { results.add(r + " on " + Thread.currentThread().getName()); }
        });
        DispatchedTask<Object> task = new DispatchedTask<Object>(1) {
            public TaskContinuation<Object> getDelegate() { return cont; }
            public Object takeState() { return "ok"; }
            public void cancelCompletedResult(Object state, CancellationException cause) { cancelled.add(state); }
        };
        String name = Thread.currentThread().getName();
        // With the job still active, run hands the value from takeState ("ok") to resumeWith.
        task.run();
        assertEquals("ok on " + name + " @" + ctx, results.get(0));
        // Once the job is cancelled, run passes the state to cancelCompletedResult. It then
        // resumes with a CompletedExceptionally that carries the job's cause instead of "ok".
        job.cancel(new CancellationException("stop"));
        task.run();
        assertEquals(Collections.singletonList("ok"), cancelled);
        assertTrue(results.get(1).toString().startsWith("CompletedExceptionally[java.util.concurrent.CancellationException: stop]"));
        assertEquals(name, Thread.currentThread().getName());
    }

    /**
     * Wraps only the first length bytes of the deflated data, so a test can cut the compressed
     * stream short. Each call gets a fresh Inflater.
     */
    static InflaterSource inflating(byte[] deflated, int length) {
        return new InflaterSource(new RealBufferedSource(new Buffer().write(deflated, 0, length)), new Inflater());
    }

    @Test
    public void inflaterSourceInflatesAndFailsOnTruncatedInput() throws Exception {
        byte[] text = new byte[20000];
        // Repetitive text that compresses well. For example, i = 9 takes "renvaro 9".charAt(2),
        // which is 'n'.
        for (int i = 0; i < text.length; i++) text[i] = (byte) ("renvaro " + i).charAt(i % 7);
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        // The array is larger than the input, so the single deflate call after finish() has room
        // for the whole compressed stream; n is its length.
        byte[] deflated = new byte[30000];
        int n = deflater.deflate(deflated);
        Buffer sink = new Buffer();
        InflaterSource source = inflating(deflated, n);
        // Reads at most 5000 bytes per call until -1 marks the end of the inflated data.
        while (source.read(sink, 5000) != -1) { }
        source.close();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The sink's segments form a circular list starting at head. The loop copies each
        // segment's bytes from pos to limit and stops on coming back to head. It needs a non-empty
        // sink; here the sink holds 20000 bytes.
        Segment segment = sink.head;
        do { out.write(segment.data, segment.pos, segment.limit - segment.pos); } while ((segment = segment.next) != sink.head);
        assertArrayEquals(text, out.toByteArray());
        // With half of the compressed bytes, the inflater still wants input after the source is
        // exhausted, and read reports this as EOFException rather than -1.
        InflaterSource truncated = inflating(deflated, n / 2);
        assertThrows(EOFException.class, () -> { while (truncated.read(new Buffer(), 8192) != -1) { } });
    }

    @Test
    public void keySetViewRemovesAndRetainsThroughTheMap() {
        KeySetView view = new KeySetView(new IndexedMap());
        for (String s : "a b c d e".split(" ")) view.map.add(s);
        // Adding a duplicate returns false, so the map keeps a single "a".
        assertFalse(view.map.add("a"));
        assertTrue(view.remove("b"));
        // "d" is dropped, so the set changed and the call returns true, leaving a, c, e. The
        // iterator then steps to "c" and removes it through the map, which leaves a and e in
        // insertion order.
        assertTrue(view.retainAll(Arrays.asList("a", "c", "e")));
        Iterator it = view.iterator();
        it.next();
        it.next();
        it.remove();
        assertArrayEquals(new String[] {"a", "e"}, view.toArray(new String[0]));
        assertTrue(view.containsAll(Arrays.asList("e", "a")));
    }

    @Test
    public void menuAdaptersLeaveOutTheCheckedItem() {
        Application app = RuntimeEnvironment.getApplication();
        // Three entries with "B" checked; the adapter below leaves the checked entry out.
        MenuModel model = new MenuModel();
        for (String s : "A B C".split(" ")) model.entries.add(new MenuItemEntry(s));
        model.checkedItem = model.entries.get(1);
        MenuAdapter adapter = new MenuAdapter(new ListMenuOwner(model, LayoutInflater.from(app)));
        // Leaving out B gives 2 rows, and position 1 maps to C.
        assertEquals(2, adapter.getCount());
        ItemView row = (ItemView) adapter.getView(1, null, new FrameLayout(app));
        assertEquals("C", row.getText().toString());

        Message menu = new Message();
        menu.groupDividers = true;
        for (int i = 0; i < 4; i++) {
            // i / 2 puts A and B in group 0 and C and D in group 1.
            menu.items.add(new MenuItem(i / 2, "ABCD".substring(i, i + 1)));
            menu.items.get(i).action = true;
        }
        menu.selectedItem = menu.items.get(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuItemAdapter items = new MenuItemAdapter(menu, activity.getLayoutInflater(), false, R.layout.menu_item_row);
        String rows = "";
        for (int i = 0; i < items.getCount(); i++) {
            View view = items.getView(i, null, new FrameLayout(activity));
            rows += (view.findViewById(R.id.group_divider).getVisibility() == View.VISIBLE ? "|" : "") + ((TextView) view.findViewById(R.id.title)).getText();
        }
        // B is left out as the selected item. The divider shows only on C, the first row of group
        // 1; A's row has none.
        assertEquals("A|CD", rows);
    }

    @Test
    public void fullSpanItemRoundTrip() {
        FullSpanItem item = new FullSpanItem();
        item.mPosition = 7;
        item.mGapDir = -1;
        item.mHasUnwantedGapAfter = true;
        item.mGapPerSpan = new int[] {3, 0, 5};
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading back must start from the beginning of the data that was just written.
        parcel.setDataPosition(0);
        // The round trip is checked through toString, so it covers the fields that toString
        // prints.
        assertEquals(item.toString(), FullSpanItem.CREATOR.createFromParcel(parcel).toString());
        // newArray gives an array of the requested length.
        assertEquals(2, FullSpanItem.CREATOR.newArray(2).length);
    }

    @Test
    public void viewPropertyAppliesBoundsOnceBothCornersAreSet() {
        View view = new View(RuntimeEnvironment.getApplication());
        // The tracker gathers both corners. After only the top-left corner is set, nothing is
        // applied yet and the right edge is still 0.
        BoundsTracker tracker = new BoundsTracker(view);
        new ViewProperty(PointF.class, "topLeft", 0).set(tracker, new PointF(10.6f, 20.2f));
        assertEquals(0, view.getRight());
        new ViewProperty(PointF.class, "bottomRight", 1).set(tracker, new PointF(111, 70));
        // Once the bottom-right corner arrives, the bounds are applied: left 10.6 rounds to 11,
        // and the width is 111 - 11 = 100.
        assertEquals(11, view.getLeft());
        assertEquals(100, view.getWidth());
        // Moving the view to (0, 0) keeps its size, so the right edge becomes 0 + 100.
        new ViewProperty(PointF.class, "position", 4).set(view, new PointF(0, 0));
        assertEquals(100, view.getRight());
        ViewProperty alpha = new ViewProperty(Float.class, "alpha", 5);
        alpha.set(view, 0.5f);
        // The value set through the property is read back through the same property.
        assertEquals(0.5f, alpha.get(view));
    }

    @Test
    public void fileTaskWritesTheNumberBetweenItsParts() throws Exception {
        File dir = Files.createTempDirectory("task").toFile();
        // The file name is read when the task runs, not when it is built, so it can be set after
        // construction.
        ValueRef name = new ValueRef();
        FileTask task = new FileTask(dir, name, "port=", ";", 0);
        name.value = "hotspot.conf";
        // The number is written between the two parts: "port=" + 8578 + ";" gives "port=8578;".
        task.invoke(8578L);
        assertEquals("port=8578;", new String(Files.readAllBytes(new File(dir, "hotspot.conf").toPath())));
    }

    @Test
    public void userCompletionHandlerGetsTheCancelledJobsCause() {
        kotlinx.coroutines.Job job = kotlinx.coroutines.JobKt.Job(null);
        List<Object> causes = new ArrayList<>();
        job.invokeOnCompletion(new UserCompletionHandler(cause -> causes.add(cause)));
        // Cancelling with a null cause still gives the handler a CancellationException, which the
        // job supplies.
        job.cancel(null);
        assertTrue(causes.get(0) instanceof CancellationException);
    }
}
