package io.nekohasekai.sagernet.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import io.nekohasekai.sagernet.R
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every compiled view binding inflates its layout in the app theme. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class BindingLayoutsTest(private val name: String) {

    companion object {
        private const val PACKAGE = "io.nekohasekai.sagernet.databinding"

        /** The binding classes compiled into target/classes. */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun bindings(): List<Array<Any>> =
            BindingLayoutsTest::class.java.classLoader!!.getResources(PACKAGE.replace('.', '/')).toList()
                .filter { it.protocol == "file" }
                .flatMap { File(it.toURI()).list()!!.toList() }
                .filter { it.endsWith("Binding.class") }
                .map { arrayOf<Any>(it.removeSuffix(".class")) }
                .sortedBy { it[0] as String }
    }

    @Test
    fun inflates() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SagerNet))
        val binding = Class.forName("$PACKAGE.$name")
        val root = runCatching {
            binding.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                .invoke(null, inflater, null, false)
        }.getOrElse {
            if (it !is NoSuchMethodException) throw it
            binding.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java)
                .invoke(null, inflater, FrameLayout(inflater.context))
        }.let { binding.getMethod("getRoot").invoke(it) }
        assertNotNull(root)
    }
}
