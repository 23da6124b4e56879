/*
 * Unit tests for the small adapters that ToastAndWorkBridge and ChannelHandler build around
 * whatever object they are given: back-callback removal, menu routing, listener registries,
 * method-channel replies, snapshots, files and settings. PlumbingJobsTest needs no Android runtime
 * and uses waitsForLock to show that an action takes a given monitor. PlumbingAndroidJobsTest runs
 * under Robolectric for the jobs that need a real Context, activity or View.
 */
package app

import actionmenu.ActionMenuPresenter
import android.view.View
import app.background.ToastAndWorkBridge
import app.core.ChannelHandler
import appctx.ContextHolder
import back.BackDispatcher
import binding.ActivityListener
import datastore.CorruptionException
import embedding.FlutterHostActivity
import factory.ContextBoundFactory
import factory.FactoryInput
import fragment.FragmentBackCallback
import holder.ValueHolder
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2
import java.io.File
import java.io.FileNotFoundException
import java.util.Collections
import menu.MenuBuilder
import menu.MenuPresenterCallback
import menu.SubMenuBuilder
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.ActivityBindingImpl
import provided.ContextComponent
import provider.FactoryProvider
import provider.ListenerRegistry
import storage.StoreBuilder
import store.ContextStore
import store.Store
import support.Wrapper
import tasks.CompletionEntry
import tasks.ResultTask
import testing.Reply
import util.Delegate

class PlumbingJobsTest {
    // The action must wait for the held lock.
    private fun waitsForLock(lock: Any, action: () -> Unit) {
        val thread = Thread(action)
        // The lock is held while the thread starts; if the action is still running after 200 ms it
        // must be blocked on that monitor, and leaving the synchronized block lets it finish.
        synchronized(lock) { thread.start(); thread.join(200); assertTrue(thread.isAlive) }
        // Joined again outside the lock so the action has finished before the caller checks its
        // effects.
        thread.join()
    }

    @Test
    fun backCallbackUnregistersOnce() {
        val dispatcher = BackDispatcher {}
        val (callback, other) = FragmentBackCallback {} to FragmentBackCallback {}
        val bridge = ToastAndWorkBridge(callback, dispatcher)
        var fired = 0
        callback.enabledChanged = { fired++ }
        callback.cancellables.add(bridge)
        // callback is registered behind another callback, so its removal must leave other in
        // place.
        dispatcher.callbacks += listOf(other, callback)
        dispatcher.inProgress = callback
        // Expected to remove callback from the dispatcher, clear the inProgress that pointed at
        // it, and drop its enabledChanged hook and its cancellables, firing the hook once.
        bridge.unregisterListener()
        assertEquals(listOf(other), dispatcher.callbacks)
        assertTrue(dispatcher.inProgress == null && callback.enabledChanged == null && callback.cancellables.isEmpty())
        // A second call fires nothing and keeps another's inProgress.
        dispatcher.inProgress = other
        bridge.unregisterListener()
        assertSame(other, dispatcher.inProgress)
        assertEquals(1, fired)
    }

    @Test
    fun actionMenuRoutesToCallback() {
        val root = MenuBuilder()
        val sub = SubMenuBuilder(root)
        val seen = ArrayList<String>()
        val presenter = ActionMenuPresenter().apply { menu = root }
        presenter.callback = object : MenuPresenterCallback {
            override fun onItemChanged(menu: MenuBuilder, allMenusAreClosing: Boolean) { seen.add("${root.closed}") }
            override fun onOpenSubMenu(menu: MenuBuilder) = seen.add("open")
        }
        val handler = ChannelHandler(presenter, 0)
        // The root menu itself is not a submenu, so the call returns false without telling the
        // callback.
        assertFalse(handler.onOpenSubMenu(root))
        assertTrue(handler.onOpenSubMenu(sub))
        // A plain MenuBuilder leaves root open, so the callback records false.
        handler.onItemChanged(MenuBuilder(), true)
        // The root menu closes before the callback hears.
        handler.onItemChanged(SubMenuBuilder(sub), true)
        // With no callback, opening a submenu returns false and item changes are dropped, so seen
        // keeps three entries.
        presenter.callback = null
        assertFalse(handler.onOpenSubMenu(sub))
        handler.onItemChanged(sub, false)
        assertEquals(listOf("open", "false", "true"), seen)
    }

    @Test
    fun completedEntryLeavesRegistryUnderLock() {
        val registry = ListenerRegistry()
        val (entry, other) = CompletionEntry() to CompletionEntry()
        registry.listeners += listOf(other, entry)
        // onComplete must take registry.lock to remove entry, leaving the other listener
        // registered.
        waitsForLock(registry.lock) { ToastAndWorkBridge(registry, entry).onComplete(ResultTask()) }
        assertEquals(listOf(other), registry.listeners)
    }

    @Test
    fun completionRepliesSuccessOnce() {
        val reply = Reply().also { ChannelHandler(it, 0).sendSuccess() }
        assertEquals(listOf("success(null)"), reply.replies)
    }

    @Test
    fun snapshotIsSharedEmptyOrCopyUnderLock() {
        val bridge = ToastAndWorkBridge(6)
        // An empty source gives the shared Collections.emptyList() instance rather than a new
        // list.
        assertSame(Collections.emptyList<Any>(), bridge.getSnapshot())
        val list = bridge.first as ArrayList<Any?>
        list.add("a")
        var snapshot: List<*>? = null
        // The copy is taken while holding the backing list's own monitor, and adding b afterwards
        // does not reach it.
        waitsForLock(list) { snapshot = bridge.getSnapshot() }
        list.add("b")
        assertEquals(listOf("a"), snapshot)
    }

    @Test
    fun unmodifiableMapIsCopiedOnce() {
        for (kind in listOf(10, 21)) {
            val bridge = ToastAndWorkBridge(kind)
            val source = bridge.first as HashMap<Any?, Any?>
            source["k"] = 1
            val map = bridge.getUnmodifiableMap()
            source["j"] = 2
            // The first call's copy is cached: a later call returns the same map, which ignores j
            // added after the copy and rejects writes.
            assertSame(map, bridge.getUnmodifiableMap())
            assertEquals(mapOf("k" to 1), map)
            assertThrows(UnsupportedOperationException::class.java) { (map as MutableMap<Any?, Any?>)["x"] = 3 }
        }
    }

    @Test
    fun corruptionHandlerGivesLambdaResult() {
        val ex = CorruptionException("bad")
        var got: Any? = null
        // transform hands the exception to the lambda and returns whatever the lambda returns.
        val handler = ChannelHandler({ e: CorruptionException -> got = e; "x" })
        assertEquals("x", handler.transform(ex))
        assertSame(ex, got)
    }

    @Test
    fun uploadChannelOpensFileAtStart() {
        val file = File.createTempFile("upload", null).apply { writeText("abc"); deleteOnExit() }
        // The channel starts at position 0 and sees all three bytes that were written.
        ChannelHandler(file, 0).getChannel().use { assertEquals(0L to 3L, it.position() to it.size()) }
        // A missing file fails at getChannel with FileNotFoundException, not at some later read.
        assertThrows(FileNotFoundException::class.java) { ChannelHandler(File(file.path + "x"), 0).getChannel() }
    }

    @Test
    fun paymentSettingReachesBoundary() {
        val got = ArrayList<Boolean>()
        val boundary = object : WebSettingsBoundaryInterface {
            override fun setPaymentRequestEnabled(enabled: Boolean) { got.add(enabled) }
        }
        ChannelHandler(boundary, 0).apply { setPaymentEnabled(true); setPaymentEnabled(false) }
        assertEquals(listOf(true, false), got)
    }

    @Test
    fun dialpadCharsAreDigitsHashAndStar() {
        assertTrue("0123456789#*".all { ChannelHandler.isDialpadChar(it.code) })
        // These are the ASCII neighbours of the accepted characters: / and : around the digits, "
        // and $ around #, ) and + around *.
        assertFalse("/:\"$)+".any { ChannelHandler.isDialpadChar(it.code) })
    }
}

// Jobs that need Android objects.
@RunWith(RobolectricTestRunner::class)
class PlumbingAndroidJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun activityBindingHoldsListenerOnce() {
        // get() without setup() creates the activity without moving it through its lifecycle.
        val activity = Robolectric.buildActivity(FlutterHostActivity::class.java).get()
        val binding = ActivityBindingImpl(activity)
        val handler = ChannelHandler(binding, 0)
        val listener = object : ActivityListener {}
        // Adding the same listener twice leaves a single entry, as the set comparison shows.
        repeat(2) { handler.addListener(listener) }
        assertSame(activity, handler.getActivity())
        assertEquals(setOf(listener), binding.resultListeners)
    }

    @Test
    fun platformViewPrefersNewController() {
        val (newView, oldView) = View(context) to View(context)
        val old = object : PlatformViewsController() { override fun getPlatformViewById(id: Int) = oldView; override fun usesVirtualDisplay(id: Int) = true }
        val new = object : PlatformViewsController2() { override fun getPlatformViewById(id: Int) = if (id == 1) newView else null }
        val bridge = ToastAndWorkBridge(old, new)
        // For id 1 the new controller has a view, so that view is used and usesVirtualDisplay is
        // expected to be false; for id 2 it has none, so both answers fall back to the old
        // controller.
        assertEquals(newView to false, bridge.getPlatformView(1) to bridge.usesVirtualDisplay(1))
        assertEquals(oldView to true, bridge.getPlatformView(2) to bridge.usesVirtualDisplay(2))
    }

    @Test
    fun factoryIsBoundToHeldContext() {
        val input = object : FactoryInput {}
        // The factory must take the Context inside this holder's ContextHolder, along with the
        // provider's input.
        val holder = ValueHolder(0).apply { value = ContextHolder(context) }
        val provider = object : FactoryProvider { override fun createFactory() = input }
        val factory = ToastAndWorkBridge(holder, provider).createFactory() as ContextBoundFactory
        assertEquals(context to input, factory.context to factory.input)
    }

    @Test
    fun storeWrapsBuiltStoreWithContext() {
        val built = object : Store {}
        val builder = object : StoreBuilder { override fun buildStore() = built }
        val store = ToastAndWorkBridge(context, builder).buildStore() as ContextStore
        assertEquals(context to built, store.context to store.delegate)
    }

    @Test
    fun providerGivesComponentOfWrappedContext() {
        // The context is reached through a Wrapper around a Delegate; the component must hold that
        // same instance.
        val component = ChannelHandler(Wrapper(Delegate(context, 0), 0), 0).provide()
        assertSame(context, (component as ContextComponent).context)
    }
}
