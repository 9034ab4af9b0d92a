// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout): a row whose top child slides
// sideways under a horizontal swipe to reveal the actions child below it, and a helper that keeps
// one row open at a time.
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/** Child 0 is the actions view below, child 1 the main view on top that slides. */
class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    internal var onOpenChanged: ((Boolean) -> Unit)? = null
    private var isOpened = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startX = 0f
    private var dragging = false

    private val mainView: View? get() = if (childCount > 1) getChildAt(1) else null
    private val actionsWidth: Float get() = if (childCount > 0) getChildAt(0).width.toFloat() else 0f
    // Actions laid out on the right are revealed by a swipe to the left, and the other way round.
    private val direction: Float get() = if (childCount > 0 && getChildAt(0).left > 0) -1f else 1f
    private val openX: Float get() = if (isOpened) direction * actionsWidth else 0f

    /** The actions are drawn and touchable only while the row is open or being dragged. */
    private fun showActions(show: Boolean) {
        if (childCount > 0) getChildAt(0).visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    fun close(animate: Boolean) = setOpened(false, animate)

    internal fun setOpened(open: Boolean, animate: Boolean) {
        val changed = open != isOpened
        isOpened = open
        val main = mainView
        if (main != null) {
            main.animate().cancel()
            if (open || !animate) showActions(open)
            if (animate) main.animate().translationX(openX).setDuration(200).withEndAction { showActions(isOpened) }.start()
            else main.translationX = openX
        }
        if (changed) onOpenChanged?.invoke(open)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!dragging) mainView?.translationX = openX
    }

    /** Starts a drag once the finger moves past the touch slop more sideways than up or down. */
    private fun startsDrag(ev: MotionEvent): Boolean {
        val dx = abs(ev.x - downX)
        if (!dragging && dx > touchSlop && dx > abs(ev.y - downY)) {
            dragging = true
            showActions(true)
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return dragging
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downX = ev.x
            downY = ev.y
            startX = mainView?.translationX ?: 0f
            dragging = false
            false
        }
        MotionEvent.ACTION_MOVE -> startsDrag(ev)
        else -> dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val main = mainView ?: return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (startsDrag(ev)) {
                val x = startX + ev.x - downX
                val limit = direction * actionsWidth
                main.translationX = if (limit < 0) x.coerceIn(limit, 0f) else x.coerceIn(0f, limit)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                setOpened(abs(main.translationX) > actionsWidth / 2, true)
            } else if (ev.actionMasked == MotionEvent.ACTION_UP) performClick()
        }
        return true
    }
}

/** Remembers which ids are open across view recycling; with openOnlyOne, opening a row closes the others. */
class ViewBinderHelper {
    private val layouts = HashMap<String, SwipeRevealLayout>()
    private val openIds = HashSet<String>()
    private var openOnlyOne = false

    fun setOpenOnlyOne(openOnlyOne: Boolean) {
        this.openOnlyOne = openOnlyOne
    }

    fun bind(layout: SwipeRevealLayout, id: String) {
        layouts.values.remove(layout)
        layouts[id] = layout
        layout.onOpenChanged = null
        layout.setOpened(id in openIds, false)
        layout.onOpenChanged = { opened ->
            if (opened && openOnlyOne) {
                val others = openIds.filter { it != id }
                openIds.removeAll(others.toSet())
                others.forEach { layouts[it]?.close(true) }
            }
            if (opened) openIds.add(id) else openIds.remove(id)
        }
    }
}
