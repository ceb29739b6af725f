/*
 * Unit checks of small library classes under Robolectric's application context: the app-set-id
 * client, two Parcelable types, a shape drawable tied to the checked state, a predicate wrapper
 * and a persisted key counter. The private helpers at the end do the shared work. readBack writes
 * a value to a Parcel, rewinds it and rebuilds the value through the creator. bytesOf returns the
 * raw marshalled bytes. centreAfterDrawing draws into a 20x20 bitmap and samples its middle pixel.
 */
package com.quadabex.backgrounds.animewallpapers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import app.identifier.ClientFactory
import app.identifier.NamedCountParcel
import app.identifier.StringPairParcel
import app.media.FunctionWrapper
import app.media.KeyCounter
import app.shape.ShapeDrawableWrapper
import com.google.android.material.shape.ShapeAppearanceModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun appSetIdClientGivesTheSameIdOnEveryClient() {
        val first = ClientFactory.create(context).client
        val second = ClientFactory.create(context).client
        // The client's task is already complete when create returns, so the result can be read
        // without waiting.
        assertTrue(first.isComplete && first.isSuccessful)
        val id = first.result as String
        assertTrue(id.isNotBlank())
        // A second client from a fresh factory call yields the same id.
        assertEquals(id, second.result)
    }

    @Test
    fun parcelsRoundTripThroughTheirCreators() {
        val named = readBack(NamedCountParcel("downloads", 7), NamedCountParcel.CREATOR)
        assertEquals("downloads" to 7, named.name to named.count)
        // A null name survives the round trip as null, not as an empty string.
        val unnamed = readBack(NamedCountParcel(null, 3), NamedCountParcel.CREATOR)
        assertEquals(null to 3, unnamed.name to unnamed.count)

        for (pair in listOf(StringPairParcel("key", "value"), StringPairParcel(null, "value"))) {
            // Compared by marshalled bytes, which does not rely on StringPairParcel having its own
            // equals.
            assertArrayEquals(bytesOf(pair), bytesOf(readBack(pair, StringPairParcel.CREATOR)))
        }
        // An empty string and null marshal differently, so reading back cannot turn one into the
        // other.
        assertNotEquals(bytesOf(StringPairParcel("", "value")).toList(), bytesOf(StringPairParcel(null, "value")).toList())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shapeDrawsOnlyWhileCheckedAndCopiesKeepTheirOwnState() {
        val shape = ShapeDrawableWrapper(ShapeAppearanceModel.builder().build())
        shape.setTint(Color.RED)
        // Unchecked, the shape draws nothing, and the centre stays transparent despite the tint.
        assertEquals(Color.TRANSPARENT, centreAfterDrawing(shape))
        val checked = intArrayOf(android.R.attr.state_checked)
        shape.state = checked
        assertEquals(Color.RED, centreAfterDrawing(shape))

        // A copy made from the constant state and then mutated gets its own alpha and tint, and
        // changing them must leave the original drawing red.
        val twin = shape.constantState!!.newDrawable().mutate()
        twin.alpha = 0
        twin.setTint(Color.BLUE)
        // Clearing the state and setting it back makes the drawable evaluate the checked state
        // again.
        shape.state = intArrayOf()
        shape.state = checked
        assertEquals(Color.RED, centreAfterDrawing(shape))

        // The helper sets the same bounds again, so the mutated copy must already draw at them.
        val checkedState = shape.constantState
        assertEquals(Color.RED, centreAfterDrawing(shape.mutate()))
        shape.state = intArrayOf()
        assertEquals(Color.TRANSPARENT, centreAfterDrawing(shape))
        // A drawable made from the state captured while checked still draws red after the original
        // has been unchecked.
        assertEquals(Color.RED, centreAfterDrawing(checkedState.newDrawable()))
    }

    @Test
    fun functionWrapperTestsItsSupplierAndEqualsWrappersOfIt() {
        val yes = { true }
        assertTrue(FunctionWrapper(yes).test())
        assertFalse(FunctionWrapper { false }.test())
        // Equality follows the supplier instance: wrappers of the same lambda are equal and hash
        // alike, while a separate lambda with the same body is not equal.
        assertEquals(FunctionWrapper(yes), FunctionWrapper(yes))
        assertEquals(FunctionWrapper(yes).hashCode(), FunctionWrapper(yes).hashCode())
        assertNotEquals(FunctionWrapper(yes), FunctionWrapper { true })
    }

    @Test
    fun keyCounterStartsAtTwoAndKeepsWhatIsAdded() {
        val counter = KeyCounter(context)
        // A new counter starts at 2. The 3 added persist, since a fresh KeyCounter on the same
        // context reads 5.
        assertEquals(2, counter.keyCount)
        counter.addKeys(3)
        assertEquals(5, KeyCounter(context).keyCount)
    }

    private fun <T : Parcelable> readBack(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // The write leaves the position at the end, so it must be rewound before the creator
        // reads.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    private fun bytesOf(value: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        return parcel.marshall().also { parcel.recycle() }
    }

    private fun centreAfterDrawing(drawable: Drawable): Int {
        val bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, 20, 20)
        drawable.draw(Canvas(bitmap))
        return bitmap.getPixel(10, 10)
    }
}
